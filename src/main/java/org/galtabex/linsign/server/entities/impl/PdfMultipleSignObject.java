/*
 * Signs the first source PDF in two steps without disturbing the signatures it already holds.
 * computeSignature opens the PDF in append mode, draws a visible signature with a logo and caption
 * on the last page, reserves room for an RSA signature and returns the SHA-1 digest of the bytes
 * that signature must cover. computeFinalizeDocument then puts the externally produced base64
 * signature into that reserved room and returns the output file. The pdfSignatureAppearance field
 * carries the half-written document between the two calls, so computeSignature must run first on
 * the same instance.
 */
package org.galtabex.linsign.server.entities.impl;

import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import org.galtabex.linsign.exceptions.ComputeSignatureException;
import org.galtabex.linsign.exceptions.FinalizeDocumentException;
import org.galtabex.linsign.server.entities.SignedDocumentsContainer;
import org.galtabex.linsign.utils.archive.ArchiveFile;
import org.galtabex.linsign.utils.encode.Base64Utils;
import org.galtabex.linsign.utils.sign.config.SignaturePolicy;

public class PdfMultipleSignObject extends SignedDocumentsContainer {

    /**
     * Set only by computeSignature; on a fresh instance it is null, and computeFinalizeDocument
     * then fails with a FinalizeDocumentException.
     */
    private PdfSignatureAppearance pdfSignatureAppearance;

    public PdfMultipleSignObject( String id )
    {
        super( id );
    }

    public PdfMultipleSignObject()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] computeSignature(SignaturePolicy signaturePolicy) throws ComputeSignatureException {
        MessageDigest md;
        InputStream is = null;
        InputStream rg = null;
        try {
            is = new FileInputStream( this.sourceDocuments.get( 0 ) );
            PdfReader reader = new PdfReader( is );
            // Only the first entry of sourceDocuments is signed; the result goes to the name
            // ArchiveFile derives from it.
            endDocument = ArchiveFile.getOutputName( this.sourceDocuments.get( 0 ) );
            // append mode keeps the existing signatures
            PdfStamper stp = PdfStamper.createSignature( reader, new FileOutputStream( endDocument ), '\0', null, true );
            Certificate[] signercerts = { signercert };
            pdfSignatureAppearance = stp.getSignatureAppearance();
            // No private key is given because signing happens outside this class; only the single
            // signer certificate is embedded.
            pdfSignatureAppearance.setCrypto( null, signercerts, null, PdfSignatureAppearance.SELF_SIGNED );

            Calendar cal = Calendar.getInstance();
            cal.setTime( signingTime );
            pdfSignatureAppearance.setSignDate( cal );

            // visible signature on the last page
            pdfSignatureAppearance.setVisibleSignature( new Rectangle( 50, 100, 500, 250 ), reader.getNumberOfPages(), null );

            pdfSignatureAppearance.setAcro6Layers( true );
            PdfTemplate tp = pdfSignatureAppearance.getLayer( 2 );
            tp.getBoundingBox().setBorder( Rectangle.LEFT );
            tp.getBoundingBox().setBorderColor( CMYKColor.DARK_GRAY );
            tp.setLineDash( 10 );
            Image img = Image.getInstance( this.getClass().getClassLoader().getResource( "images/logo_linsign.png" ) );
            img.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
            img.setBorderColor( CMYKColor.BLUE );
            img.setAbsolutePosition( 0, 0 );
            img.setAlignment( Element.ALIGN_CENTER );
            tp.addImage( img );
            // Non-embedded Helvetica with Cp1252 encoding so the accented caption can be drawn;
            // the text starts at (1,1), the same corner the logo is anchored to.
            BaseFont bf = BaseFont.createFont( "Helvetica", "Cp1252", false );
            tp.setFontAndSize( bf, 10 );
            tp.beginText();
            tp.setTextMatrix( 1, 1 );
            tp.showText( "Document Signé numériquement" );
            tp.endText();

            // placeholder digest of the signature's size (the signer's RSA modulus), the real signature is inserted in computeFinalizeDocument
            pdfSignatureAppearance.setExternalDigest( new byte[( ( (RSAPublicKey) signercert.getPublicKey() ).getModulus().bitLength() + 7 ) / 8], new byte[20], "RSA" );
            // For a 2048-bit modulus the placeholder is (2048 + 7) / 8 = 256 bytes, and a 2047-bit
            // one also rounds up to 256; the 20-byte array matches a SHA-1 digest. preClose then
            // fixes the layout and leaves the Contents gap.
            pdfSignatureAppearance.preClose();

            // The range stream yields the prepared file minus the Contents gap, which is exactly
            // what the returned digest covers.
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
            // Close failures are ignored so they cannot replace the digest or the original
            // exception; the stamper's output stream stays open for computeFinalizeDocument.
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
            // The raw RSA value decoded from base64 takes the place of the placeholder, with no
            // digest attached.
            sig.setExternalDigest( this.signature, null, "RSA" );

            dic = new PdfDictionary();
            dic.put( PdfName.CONTENTS, new PdfString( sig.getEncodedPKCS1() ).setHexWriting( true ) );

            // Writes the hex-encoded signature into the reserved gap and completes the file at
            // endDocument.
            pdfSignatureAppearance.close( dic );
        }
        catch ( Exception e )
        {
            throw new FinalizeDocumentException( e );
        }
        return endDocument;
    }
}
