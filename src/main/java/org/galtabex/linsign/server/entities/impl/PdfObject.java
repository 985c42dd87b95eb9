/*
 * Signs the first source PDF after appending a summary page that shows the signer certificate's
 * issuer and subject. computeSignature fills and flattens a form template from the classpath,
 * copies every source page plus that summary page into a temporary file next to the source, then
 * prepares a visible signature on the last page of that copy and returns the SHA-1 digest of the
 * bytes to sign. computeFinalizeDocument embeds the externally produced base64 signature, finishes
 * the output file and deletes the temporary file. The pdfSignatureAppearance field carries the
 * pending signature between the two calls, so they must run in that order on the same instance.
 */
package org.galtabex.linsign.server.entities.impl;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.SimpleBookmark;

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
import java.util.List;

import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

public class PdfObject extends SignedDocumentsContainer {

    private static final String PDF_TEMPLATE = "PdfTemplateToFill_fr.pdf";

    /**
     * Appended to the source path to name the intermediate copy; computeFinalizeDocument deletes
     * that file only after close succeeds, so a failed or skipped finalization leaves it on disk.
     */
    private static final String PDF_FILE_SUFFIX_TMP = "_tmpbuild";

    /**
     * Null until computeSignature runs; finalizing before that ends in a
     * FinalizeDocumentException.
     */
    private PdfSignatureAppearance pdfSignatureAppearance;

    public PdfObject( String id )
    {
        super( id );
    }

    public PdfObject()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] computeSignature(SignaturePolicy signaturePolicy) throws ComputeSignatureException {
        MessageDigest md;
        InputStream is = null;
        InputStream templateStream = null;
        FileOutputStream out = null;
        FileInputStream tmpFileInputStream = null;
        InputStream rg = null;
        try {
            // fill the signer summary page from the template
            ByteArrayOutputStream filledTemplate = new ByteArrayOutputStream();
            templateStream = Thread.currentThread().getContextClassLoader().getResourceAsStream( PDF_TEMPLATE );
            // Without the template no summary page is made, and the signature lands on the
            // source's own last page.
            if ( templateStream != null )
            {
                PdfReader reader = new PdfReader( templateStream );
                PdfStamper stamper = new PdfStamper( reader, filledTemplate );
                AcroFields form = stamper.getAcroFields();
                // Adds a one-point top offset to field text; flattening below turns the filled
                // fields into plain page content.
                form.setExtraMargin( 0, 1 );
                form.setField( "Issuer", this.signercert.getIssuerDN().toString() );
                form.setField( "Subject", this.signercert.getSubjectDN().toString() );
                form.setField( "Warning", "" );
                stamper.setFormFlattening( true );
                stamper.close();
            }

            // copy the source document and append the summary page into a temporary file
            int pageOffset = 0;
            ArrayList master = new ArrayList();
            is = new FileInputStream( this.getSourceDocuments().get( 0 ) );
            PdfReader reader = new PdfReader( is );
            reader.consolidateNamedDestinations();
            List bookmarks = SimpleBookmark.getBookmark( reader );
            // With a single source the offset is still 0 here, so bookmarks keep their page
            // numbers and are collected for the copy's outline.
            if (bookmarks != null) {
                if (pageOffset != 0)
                    SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
                master.addAll(bookmarks);
            }
            pageOffset += reader.getNumberOfPages();
            // The copy takes the size and rotation of the first source page.
            Document document = new Document( reader.getPageSizeWithRotation( 1 ) );
            out = new FileOutputStream( this.getSourceDocuments().get( 0 ).toString() + PDF_FILE_SUFFIX_TMP );

            PdfCopy writer = new PdfCopy( document, out );
            document.open();
            // PdfReader pages are 1-based, so ps is incremented before use: a 3-page source
            // imports pages 1, 2 and 3.
            for ( int ps = 0; ps < reader.getNumberOfPages(); )
            {
                ++ps;
                writer.addPage( writer.getImportedPage( reader, ps ) );
            }
            if ( templateStream != null )
            {
                // Only page 1 of the filled template is appended, as the new last page.
                writer.addPage( writer.getImportedPage( new PdfReader( filledTemplate.toByteArray() ), 1 ) );
            }
            if ( reader.getAcroForm() != null )
            {
                // Carries the source's form fields into the copy when it has any.
                writer.copyAcroForm( reader );
            }
            if ( master.size() != 0 )
                writer.setOutlines( master );
            // Closing the document finishes the temporary file before it is read back below.
            document.close();
            reader.close();
            writer.close();
            is.close();

            if ( templateStream != null )
            {
                // The filled template page has already been copied, so its buffer is emptied.
                filledTemplate.reset();
            }

            tmpFileInputStream = new FileInputStream( this.getSourceDocuments().get( 0 ).toString() + PDF_FILE_SUFFIX_TMP );
            reader = new PdfReader( tmpFileInputStream );
            endDocument = ArchiveFile.getOutputName( this.sourceDocuments.get( 0 ) );

            // Not in append mode, so the copy is rewritten as a whole with the signature added.
            PdfStamper stp = PdfStamper.createSignature( reader, new FileOutputStream( endDocument ), '\0' );
            Certificate[] signercerts = { this.signercert };
            pdfSignatureAppearance = stp.getSignatureAppearance();
            // Only the single signer certificate is embedded; the private key stays outside this
            // class.
            pdfSignatureAppearance.setCrypto( null, signercerts, null, PdfSignatureAppearance.SELF_SIGNED );

            // visible signature on the last page
            pdfSignatureAppearance.setVisibleSignature( new Rectangle( 50, 100, 500, 250 ), reader.getNumberOfPages(), null );

            // placeholder digest of the signature's size (the signer's RSA modulus), the real signature is inserted in computeFinalizeDocument
            pdfSignatureAppearance.setExternalDigest( new byte[( ( (RSAPublicKey) this.signercert.getPublicKey() ).getModulus().bitLength() + 7 ) / 8], new byte[20], "RSA" );
            // Placeholder size follows the key: a 2048-bit modulus gives (2048 + 7) / 8 = 256
            // bytes, and the 20 bytes match a SHA-1 digest. preClose reserves the Contents gap
            // those sizes need.
            pdfSignatureAppearance.preClose();

            // Streams the prepared file without the Contents gap; its SHA-1 digest is the value
            // returned for external signing.
            rg = pdfSignatureAppearance.getRangeStream();

            md = MessageDigest.getInstance( "SHA1" );
            int c;
            byte buff[] = new byte[1024];
            while ( ( c = rg.read( buff ) ) >= 0 )
            {
                md.update( buff, 0, c );
            }

            return md.digest();

        }
        catch ( Exception e )
        {
            throw new ComputeSignatureException( e );
        }
        finally
        {
            // Each stream is closed on its own and close errors are ignored, so one failure
            // neither skips the others nor hides the result or the original exception.
            if ( is != null )
            {
                try
                {
                    is.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( templateStream != null )
            {
                try
                {
                    templateStream.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( tmpFileInputStream != null )
            {
                try
                {
                    tmpFileInputStream.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( rg != null )
            {
                try
                {
                    rg.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
    }

    @Override
    public File computeFinalizeDocument(String signature) throws FinalizeDocumentException {
        PdfDictionary dic;
        try {
            this.signature = Base64Utils.decode( signature );
            PdfPKCS7 sig = pdfSignatureAppearance.getSigStandard().getSigner();
            // The decoded raw RSA signature takes the place of the placeholder, with no digest
            // attached; its hex-encoded form goes into Contents.
            sig.setExternalDigest( this.signature, null, "RSA" );

            dic = new PdfDictionary();
            dic.put( PdfName.CONTENTS, new PdfString( sig.getEncodedPKCS1() ).setHexWriting( true ) );

            sig.getSignDate();

            // Fills the reserved gap and completes the file at endDocument; after this the
            // temporary copy is no longer needed.
            pdfSignatureAppearance.close( dic );

            File tmpPdf = new File( this.getSourceDocuments().get( 0 ).toString() + PDF_FILE_SUFFIX_TMP );
            if ( tmpPdf.exists() )
                tmpPdf.delete();
        }
        catch ( Exception e )
        {
            throw new FinalizeDocumentException( e );
        }

        return endDocument;
    }
}
