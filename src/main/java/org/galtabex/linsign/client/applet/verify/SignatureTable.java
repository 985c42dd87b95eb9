/*
 * Read-only Swing table with one row per verification result, showing subject, issuer, signing
 * date and status. An anonymous model reads straight from the list given to the constructor, with
 * headers and cell texts taken from MessageConstants.
 */
package org.galtabex.linsign.client.applet.verify;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.galtabex.linsign.client.applet.MessageConstants;

public class SignatureTable extends JTable {

	protected List<SignatureTableEntry> tableEntries;

	/**
	 * Static, so every table shares it and each constructor rebuilds it; all instances show the
	 * most recently loaded headers.
	 */
	private static String[] columnNames;

	private AbstractTableModel tableModel = new AbstractTableModel() {

		public String getColumnName(int col) {

			return columnNames[col].toString();
		}

		public int getRowCount() {
			return tableEntries.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		// A null entry shows as an empty cell in every column; the date pattern comes from the
		// message bundle, and a new formatter is built on each call.
		public Object getValueAt(int row, int col) {
			SignatureTableEntry entry = tableEntries.get(row);
			if (entry==null) {
				return "";
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(MessageConstants
					.getmessage("linSignVerifyXadesApplet.column.signatureDate.format"));
			switch (col) {
			case 0: return entry.getSubjectDN();
			case 1: return entry.getIssuerDN();
			case 2:
				if (entry.getSignatureDate()==null) {
					return "";
				} else {
					return dateFormat.format(entry.getSignatureDate());
				}
			case 3:
				if (entry.getStatus()) {
					return MessageConstants.getmessage("linSignVerifyXadesApplet.column.status.OK");
				} else {
					return MessageConstants.getmessage("linSignVerifyXadesApplet.column.status.KO");
				}
			default: return "";
			}
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}
	};

	public SignatureTable(List<SignatureTableEntry> entries) {
		columnNames = new String[4];
		columnNames[0] = MessageConstants.getmessage("linSignVerifyXadesApplet.column.subjectDN");
		columnNames[1] = MessageConstants.getmessage("linSignVerifyXadesApplet.column.issuerDN");
		columnNames[2] = MessageConstants.getmessage("linSignVerifyXadesApplet.column.signatureDate");
		columnNames[3] = MessageConstants.getmessage("linSignVerifyXadesApplet.column.status");
		this.tableEntries = entries;
		// Set up the selection mode, the model and the column widths
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Column names and entries must be set before setModel, because installing the model
		// rebuilds the columns from getColumnCount and getColumnName; the width settings below
		// need those columns.
		this.setModel(tableModel);
		this.getColumnModel().getColumn(0).setPreferredWidth(200);
		this.getColumnModel().getColumn(1).setPreferredWidth(200);
		this.getColumnModel().getColumn(2).setPreferredWidth(150);
		this.getColumnModel().getColumn(3).setPreferredWidth(50);
		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		this.setBackground(Color.WHITE);
		this.setFillsViewportHeight(true);
		// Dates arrive as formatted text, so sorting a column compares the shown strings.
		this.setAutoCreateRowSorter(true);
	}
}
