import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.galtabex.linsign.client.applet.LinSignApplet;
import org.galtabex.linsign.utils.encode.HashUtils;

/**
 * Plays the JavaScript of the signing page: gives the applet its page parameters (debug,
 * language), starts it, asks for the certificate, then signs the SHA-1 hashes of the files.
 *
 * Usage: SigningPage keystoreType userAgent policyOid file... (-Ddebug=true for the applet's log)
 */
public class SigningPage {

	public static void main(String[] args) throws Exception {
		LinSignApplet applet = new LinSignApplet();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) {
				if (name.equals("debug")) {
					return System.getProperty("debug", "false");
				}
				return name.equals("language") ? Locale.getDefault().getLanguage() : null;
			}
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		System.out.println("isInitOk: " + applet.isInitOk());
		System.out.println("getCertificate: " + applet.getCertificate(args[0], args[1], args[2]));
		String alias = applet.getCertificateAlias();
		System.out.println("getCertificateAlias: " + alias);
		// the page sends "name::base64 hash::name2::base64 hash2"
		StringBuilder hashes = new StringBuilder();
		for (int i = 3; i < args.length; i++) {
			File file = new File(args[i]);
			hashes.append(i > 3 ? "::" : "").append(file.getName()).append("::").append(HashUtils.hashSha1withBase64(file));
		}
		System.out.println("sign: " + applet.sign(hashes.toString(), args[0], alias, args[1], args[2]));
		// the applet's dialogs are hidden, not disposed, so AWT would keep the JVM running
		System.exit(0);
	}
}
