/*
 * Shows keystore entries in a read-only table with one row per entry and three columns: subject
 * CN, issuer DN and the validity period. The anonymous model reads rows straight from the list
 * given to the constructor, which is held as given. Only one row can be selected, and rows can be
 * sorted, so getSelectedEntry maps the selected view row back to the list.
 */
package org.galtabex.linsign.client.keystore.wizard.swing;

import java.awt.Color;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.galtabex.linsign.client.applet.MessageConstants;
import org.galtabex.linsign.client.keystore.KeyStoreEntry;

/**
 * Table of keystore entries: subject, issuer and validity of each certificate.
 */
public class KeyStoreTable extends JTable {

	protected List<KeyStoreEntry> tableEntries;

	private String[] columnNames;

	/**
	 * Rows come from tableEntries by index; any column index past 2 yields an empty string.
	 */
	private AbstractTableModel tableModel = new AbstractTableModel() {

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public int getRowCount() {
			return tableEntries.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Object getValueAt(int row, int col) {
			KeyStoreEntry entry = tableEntries.get(row);
			switch (col) {
			case 0: return entry.getSubjectCN();
			case 1: return entry.getIssuerDN();
			// Both dates go into one message pattern, so the validity cell is a single formatted
			// string.
			case 2: return MessageConstants.getmessage("selectkey.column.validity.format",
					entry.getNotBefore(), entry.getNotAfter());
			default: return "";
			}
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	public KeyStoreTable(List<KeyStoreEntry> entries) {
		// The names must be set before setModel, since the table builds its columns from the
		// model's getColumnCount and getColumnName, and a null array would fail there.
		columnNames = new String[] {MessageConstants.getmessage("selectkey.column.subject"),
				MessageConstants.getmessage("selectkey.column.issuer"),
				MessageConstants.getmessage("selectkey.column.validity")};
		this.tableEntries = entries;
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setModel(tableModel);
		this.getColumnModel().getColumn(0).setPreferredWidth(150);
		this.getColumnModel().getColumn(1).setPreferredWidth(250);
		this.getColumnModel().getColumn(2).setPreferredWidth(180);
		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		this.setBackground(Color.WHITE);
		this.setFillsViewportHeight(true);
		this.setAutoCreateRowSorter(true);
	}

	/**
	 * @return the entry of the selected row, or null when no row is selected
	 */
	public KeyStoreEntry getSelectedEntry() {
		int row = getSelectedRow();
		if (row < 0) {
			return null;
		}
		// With sorting, view row 0 can be list entry 2; convertRowIndexToModel gives the index
		// into tableEntries.
		return tableEntries.get(convertRowIndexToModel(row));
	}
}
