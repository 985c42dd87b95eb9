package org.galtabex.linsign.server.entities.impl;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfICCBased;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

public class PdfA1Object extends SignedDocumentsContainer
{
    /** Resource name of the filled in pdf template.  */    
    private static final String PDF_TEMPLATE = "PdfTemplateToFill_fr.pdf";

    /** Suffix of the temporary merged pdf file. */
    private static final String PDF_FILE_SUFFIX_TMP = "_tmpbuild";

	private PdfSignatureAppearance pdfSignatureAppearance;

	/**
	 * Creates the container with the given id.
	 * @param id the container's id
	 */
	public PdfA1Object(String id)
	{
		super(id);
	}
	
	public PdfA1Object()
	{
		super();
	}
	
  	/** {@inheritDoc} */
	@Override
	protected byte[] computeSignature(SignaturePolicy policy) throws ComputeSignatureException
	{
		InputStream is = null;
		InputStream isSign = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		InputStream rangeis = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			isSign = Thread.currentThread().getContextClassLoader().getResourceAsStream(
					PDF_TEMPLATE);
			if (isSign != null)
			{
				/* Fill template file with certificate information */
				final PdfReader readerTemplate = new PdfReader(isSign);
				final PdfStamper stamper = new PdfStamper(readerTemplate, baos);
				final AcroFields form = stamper.getAcroFields();
				form.setExtraMargin(0.0f,1.0f);
				form.setField("Issuer", signercert.getIssuerDN().toString());
				form.setField("Subject", signercert.getSubjectDN().toString());
				form.setField("Warning", "");
				stamper.setFormFlattening(true);
				stamper.close();
			}
			/* Merge original pdf with signature page */
			int pageOffset = 0;
			final ArrayList<HashMap<String, Object>> masterBookmarks 
				= new ArrayList<HashMap<String, Object>>();
			/* Open the origin file */
			is = new FileInputStream(getSourceDocuments().get(0));
			final PdfReader origPdfReader = new PdfReader(is);
			final int copyPage = 1;
			origPdfReader.consolidateNamedDestinations();
			final int pageCount = origPdfReader.getNumberOfPages();
			/* Add bookmark information data */
			final List<HashMap<String, Object>> bookmarks = SimpleBookmark.getBookmark(origPdfReader);
			if (bookmarks != null)
			{
				if (pageOffset != 0)
				{
					SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
				}
				masterBookmarks.addAll(bookmarks);
			}
			pageOffset += pageCount;
			final Document document = new Document(origPdfReader.getPageSizeWithRotation(copyPage));
			fos = new FileOutputStream(getSourceDocuments().get(0).toString()+PDF_FILE_SUFFIX_TMP);
			final PdfCopy copyPdf = new PdfCopy(document, fos);	        
			/* PDF/A-1 conformance level */
			copyPdf.setPDFXConformance(PdfWriter.PDFA1B);
			document.open();
			PdfDictionary pdfaOutputIntentDictionary = new PdfDictionary( PdfName.OUTPUTINTENT);
			pdfaOutputIntentDictionary.put( PdfName.OUTPUTCONDITIONIDENTIFIER, new PdfString("sRGB IEC61966-2.1"));
			pdfaOutputIntentDictionary.put( PdfName.INFO, new PdfString("sRGB IEC61966-2.1"));
			pdfaOutputIntentDictionary.put( PdfName.S, PdfName.GTS_PDFA1);
			
			/* sRGB ICC profile used as PDF/A output intent */
			ICC_Profile icc = ICC_Profile.getInstance("sRGB.pf");
			PdfICCBased ib = new PdfICCBased(icc);
			ib.remove(PdfName.ALTERNATE);
			PdfIndirectReference ref = copyPdf.addToBody(ib).getIndirectReference();
			pdfaOutputIntentDictionary.put( PdfName.DESTOUTPUTPROFILE, ref);			
			copyPdf.getExtraCatalog().put( PdfName.OUTPUTINTENTS, new PdfArray(pdfaOutputIntentDictionary));
			PdfImportedPage page;
			int pageNum = 0;
			while (pageNum < origPdfReader.getNumberOfPages())
			{
				pageNum++;
				page = copyPdf.getImportedPage(origPdfReader, pageNum);
				copyPdf.addPage(page);
			}
			
			if (isSign != null)
			{
				copyPdf.addPage(copyPdf.getImportedPage(new PdfReader(baos.toByteArray()), 1));
			}
			
			/* Add all acro form links */
			if (origPdfReader.getAcroForm() != null)
			{
				copyPdf.copyAcroForm(origPdfReader);
			}
			
			/* Add new bookmark list if original was not empty */
			if (!masterBookmarks.isEmpty())
			{
				copyPdf.setOutlines(masterBookmarks);
			}
			copyPdf.createXmpMetadata();
			
			/* Cleanup */
			document.close();
			origPdfReader.close();
			copyPdf.close();
			is.close();
			if (isSign != null)
			{
				baos.reset();
			}
			
			/* Initialize signature */
			fis = new FileInputStream(getSourceDocuments().get(0).toString()+PDF_FILE_SUFFIX_TMP);
			final PdfReader reader = new PdfReader(fis);
			endDocument = ArchiveFile.getOutputName(sourceDocuments.get(0));
			/* The output stream stays open until the appearance is closed on finalization */
			PdfStamper stamper = PdfStamper.createSignature(reader, new FileOutputStream(endDocument), '\0');
        
	        final Certificate[] chain = new Certificate[1];
	        chain[0] = signercert;
	
	        final PdfSignatureAppearance appearance = this.pdfSignatureAppearance = stamper.getSignatureAppearance();
	
	        /* Not sure this is convenient, but setting the lowerLeft and upperRight points gives a 
	         * signature beginning at the same point. And this is it !
	         **/
	        final Rectangle rec = new Rectangle(50f,100f,500f,250f);
	        appearance.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
	        appearance.setVisibleSignature(rec,reader.getNumberOfPages(),null);
	        
	        /**
	         * Reserve space for the external signature: as many bytes as the signer's RSA modulus.
	         */
	    	appearance.setExternalDigest(new byte[(((RSAPublicKey)signercert.getPublicKey()).getModulus().bitLength() + 7) / 8], new byte[20], "RSA");
	
	        /* Steps 1 sign : compute the digest of the signed byte range */
	        appearance.preClose();
	        rangeis = appearance.getRangeStream();
	        final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
	        final byte buf[] = new byte[1024];
	        int i = 0;
	        int n;
	        while ((n = rangeis.read(buf)) >= 0)
	        {
	        	messageDigest.update(buf, 0, n);
	        }
	        /* At last, return hash digest */
	        return messageDigest.digest();
		} catch (Exception ex)
		{
			throw new ComputeSignatureException(ex);
		} finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			} catch (IOException ioe)
			{
				//Failed to close file
			}
			try
			{
				if (isSign != null)
				{
					isSign.close();
				}
			} catch (IOException ioe)
			{
				//Failed to close file
			}
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			} catch (IOException ioe)
			{
				//Failed to close file
			}
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			} catch (IOException ioe)
			{
				//Failed to close file
			}
			try
			{
				if (rangeis != null)
				{
					rangeis.close();
				}
			} catch (IOException ioe)
			{
				//Failed to close file
			}
		}
	}

  	/** {@inheritDoc} */
	@Override
    public File computeFinalizeDocument(String signaturePostB64) throws FinalizeDocumentException
	{
    	try
    	{
    		signature = Base64Utils.decode(signaturePostB64);
    		/** Last step : Finalize signature in pdf object */
	        final PdfPKCS7 sig = pdfSignatureAppearance.getSigStandard().getSigner();
	        sig.setExternalDigest(signature, null, "RSA");
	        final PdfDictionary dic = new PdfDictionary();
	        dic.put(PdfName.CONTENTS, new PdfString(sig.getEncodedPKCS1()).setHexWriting(true));
	        sig.getSignDate();
	        pdfSignatureAppearance.close(dic);

    		File tmpFile = new File(getSourceDocuments().get(0).toString()+PDF_FILE_SUFFIX_TMP);
    		if (tmpFile.exists())
    		{
    			tmpFile.delete();
            }
    	} catch (Exception ex)
    	{
    		throw new FinalizeDocumentException(ex);
    		
    	}
    	return endDocument;
    }


}
