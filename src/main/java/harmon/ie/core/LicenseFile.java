/*
 * Parses a license made of "Name: value" lines and checks its RSA signature in the constructor, so
 * an instance exists only after validate has succeeded. The signature covers every value except
 * the one named Key, which holds the Base64 signature itself.
 */
package harmon.ie.core;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LicenseFile {

	/**
	 * Base64 of the X.509-encoded RSA public key that validate checks signatures against.
	 */
	private final static String PublicKey = "MIGeMA0GCSqGSIb3DQEBAQUAA4GMADCBiAKBgL6mDbeW23XfUt73uysnyS3TPu7dEIkSgBXOaaNg8Ubad9s6BjzBstT3YwBjAV+EWnadH46Pb4WdHsdc++alyNEov1gwNvhWnGsEGYCmuPjY+dFAkD1J/Fh8BLIt3m1rwGevf6fLAM4xZMw7bakIR3vEULs6LsrDRa3gJvypeegxAgMBAAE=";

	private final static SimpleDateFormat DateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);

	private List<Pair<String, String>> _fields = new ArrayList<Pair<String, String>>();

	public LicenseFile(InputStream licenseStream) throws Exception {

		BufferedReader reader = new BufferedReader(new InputStreamReader(licenseStream));

		for (String line = reader.readLine(); line != null; line = reader.readLine()) {

			// Splitting at the first ": " lets values contain ": "; lines without it are skipped.
			// File order and duplicate names are kept, and getField returns the first match.
			String[] parts = line.split(": ", 2);
			if (parts.length == 2) {
				_fields.add(new Pair<String, String>(parts[0], parts[1]));
			}
		}

		validate();
	}

	public Date getExpirationDate() throws Exception {

		String value = getField("Expiration date");
		// Expects month/day/year with a 12-hour time and an AM/PM marker, in the US locale.
		return DateFormat.parse(value);
	}

	private String getField(String name) {

		for (Pair<String, String> p : _fields) {
			if (p.first.equals(name)) {
				return p.second;
			}
		}

		return null;
	}

	/**
	 * Joins every value except Key with single spaces in file order and encodes the result as
	 * UTF-16LE, so values "A", Key, "B" sign the text "A B". Reordering or adding fields changes
	 * the signed bytes.
	 */
	private byte[] getRawData() throws Exception {

		StringBuffer data = new StringBuffer();

		for (Pair<String, String> p : _fields) {
			if (!p.first.equals("Key")) {
				if (data.length() > 0) {
					data.append(" ");
				}
				data.append(p.second);
			}
		}

		return data.toString().getBytes("UTF-16LE");
	}

	private void validate() throws Exception {

		// Prepare the public key
		byte[] pubKeyData = Base64.decode(PublicKey, Base64.NO_WRAP);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyData));

		// Validate the signature
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(pubKey);
		signature.update(getRawData());

		String keyBase64 = getField("Key");

		if (!signature.verify(Base64.decode(keyBase64, Base64.NO_WRAP))) {
			// Any change to a signed value, or a Key made with another key pair, ends construction
			// here.
			throw new SecurityException("Invalid license file");
		}
	}
}
