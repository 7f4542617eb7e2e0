/*
 * Builds a read-only Swing view of one X.509 certificate and offers a button that checks its
 * signature chain and revocation status. setCertificate fills a summary tab (subject, issuer,
 * validity, key status, key usages) and a structure tab whose rows come from three parallel
 * vectors: field names, short table values, and longer detail texts shown when a row is selected.
 * Known extensions are decoded one by one by OID and struck from the certificate's critical and
 * non-critical OID sets, so whatever is left is listed afterwards as unknown with a hex dump.
 * actionVerifyCertificate walks from the certificate towards a self-signed root through
 * verifySign, calls verifyCRL at each step, and reports both outcomes in one message box.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.asn1.ASN1BitString;
import com.ixvolix.asn1.ASN1IA5String;
import com.ixvolix.asn1.ASN1Integer;
import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1OpenType;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.ASN1Type;
import com.ixvolix.asn1.ASN1VisibleString;
import com.ixvolix.asn1.pkcs9.SMIMECapabilities;
import com.ixvolix.asn1.pkcs9.SMIMECapability;
import com.ixvolix.asn1.x501.Name;
import com.ixvolix.asn1.x509.PolicyInformation;
import com.ixvolix.asn1.x509.X509Extension;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.asn1.x509.extensions.AuthorityKeyIdentifier;
import com.ixvolix.asn1.x509.extensions.ExtendedKeyUsage;
import com.ixvolix.asn1.x509.extensions.KeyUsage;
import com.ixvolix.asn1.x509.extensions.NetscapeCertType;
import com.ixvolix.asn1.x509.extensions.PolicyConstraints;
import com.ixvolix.asn1.x509.extensions.QCStatements;
import com.ixvolix.asn1.x509.extensions.ReasonCode;
import com.ixvolix.asn1.x509.qualified.Iso4217CurrencyCode;
import com.ixvolix.asn1.x509.qualified.MonetaryValue;
import com.ixvolix.asn1.x509.qualified.QCStatement;
import com.ixvolix.asn1.x509.qualified.SemanticsInformation;
import com.ixvolix.security.X509.CRLManager;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410CurveParameterSpec;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PublicKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AccessDescription;
import sun.security.x509.DistributionPoint;
import sun.security.x509.EDIPartyName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.GeneralSubtree;
import sun.security.x509.GeneralSubtrees;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.OtherName;
import sun.security.x509.PrivateKeyUsageExtension;
import sun.security.x509.SerialNumber;
import sun.security.x509.X509CRLImpl;

/**
 * Dialog that shows the fields and extensions of an X.509 certificate.
 */
public class CertViewDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1564213236055974776L;
	/**
	 * Loaded while the dialog is constructed. It is declared before tableTitles because field
	 * initializers run in declaration order, and tableTitles reads its column headings from this
	 * bundle.
	 */
	private final transient ResourceBundle resources = ResourceBundle
			.getBundle("com/ixvolix/api/tools/cert/resources/CertViewDialog");
	private X509Certificate x509cert;
	/**
	 * Entries shown in the key-usage list. The single "*" entry is what the list shows until
	 * setCertificate replaces it with localized usage names.
	 */
	private String[] keyUsages = { "*" };
	/**
	 * Must exist before initComponents runs, because initComponents installs it into
	 * jListKeyUsage. setCertificate later swaps in a fresh model over the new keyUsages array.
	 */
	private transient AbstractListModel keyUsagesListModel;
	/**
	 * Four blank name/value rows that give the structure table its initial content before any
	 * certificate is set.
	 */
	private final String[][] emptyStruture = { { null, null },
			{ null, null }, { null, null }, { null, null } };
	/**
	 * Table rows as [name, value] pairs. They start as the blank structure and are rebuilt at the
	 * end of setCertificate from fieldNames and fieldValues.
	 */
	private String[][] certStructure = emptyStruture;
	/**
	 * Column headings of the structure table, read from the bundle when the field is initialized.
	 */
	private final String[] tableTitles = {
			resources.getString("table.field"),
			resources.getString("table.value") };
	/**
	 * Row labels of the structure table. fieldValues holds the matching short text for the value
	 * column, and fieldValuesExtend holds the longer text shown in the detail pane. The selection
	 * listener reads fieldValuesExtend by table row index, so the three lists are appended in
	 * step.
	 */
	private Vector<String> fieldNames;
	private Vector<String> fieldValues;
	/**
	 * Detail text per row. For extensions it adds the criticality marker that the table column
	 * leaves out.
	 */
	private Vector<String> fieldValuesExtend;
	/**
	 * Secondary modal dialog for certificate-policy qualifiers. setCertificate stores in it the
	 * last CPS URL or user-notice text it decodes, and qualifierStatementView() opens it.
	 */
	private QualifierStatementView qualifierStatementView;
	// Variables declaration - do not modify
	private javax.swing.JButton buttonUserNotice;
	private javax.swing.JList jListKeyUsage;
	private javax.swing.JTable jTableStructure;
	private javax.swing.JTextField jTextFieldIssuer;
	private javax.swing.JTextField jTextFieldKeys;
	private javax.swing.JTextField jTextFieldSubject;
	private javax.swing.JTextField jTextFieldValidFrom;
	private javax.swing.JTextField jTextFieldValidTo;
	private javax.swing.JTextPane jTextPaneDetail;
	/**
	 * Protected, unlike the other widgets. The four-argument setCertificate disables it when
	 * verification is not wanted.
	 */
	protected javax.swing.JButton jButtonVerify;
	// End of variables declaration
	private String signVerifyResult;
	/**
	 * Message text from the latest verifyCRL call, with signVerifyResult playing the same part for
	 * verifySign. Each call resets its own field to empty before filling it, and
	 * actionVerifyCertificate collects the text after every step of the chain walk.
	 */
	private String crlVerifyResult;

	/*
	 * ================================================================== Public methods
	 * ===================================================================
	 */
	/**
	 * Instantiates a new certificate viewer dialog.
	 *
	 * @param parent
	 *            the parent component
	 * @param modal
	 *            the modal
	 */
	public CertViewDialog(final java.awt.Frame parent, final boolean modal) {
		// Passes the owner frame and modality to JDialog. Everything after the provider check
		// depends on the components that initComponents creates.
		super(parent, modal);
		// Проверим наличие провайдеров
		try {
			// verifySign asks Signature.getInstance for the "AMB" provider by name, so the
			// provider is registered here at the highest priority, position 1, when it is not
			// already installed. An existing registration is left as it is.
			if (Security.getProvider("AMB") == null) {
				Security.insertProviderAt(new AMBProvider(), 1);
			}
		} catch (Exception ex) {
			// Any failure while registering is rethrown unchecked, carrying only the original
			// exception's text, so construction stops instead of going on without the provider.
			throw new RuntimeException(ex.toString());
		}

		// Placeholder model over the initial keyUsages array. It is created before initComponents
		// because that method binds it to the key-usage list.
		keyUsagesListModel = new AbstractListModel() {
			public int getSize() {
				return keyUsages.length;
			}

			public Object getElementAt(final int i) {
				return keyUsages[i];
			}
		};
		// Creates every widget. The table listener and the qualifier dialog set up after this call
		// refer to components that exist only once it has run.
		initComponents();
		// Shows the detail text of the selected row. Events flagged as still adjusting are
		// skipped, so the pane updates once per selection, and only the lowest selected index is
		// used when several rows are selected.
		jTableStructure.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(final ListSelectionEvent e) {
						if (e.getValueIsAdjusting()) {
							return;
						}
						final ListSelectionModel lsm = (ListSelectionModel) e
								.getSource();
						if (!lsm.isSelectionEmpty()) {
							final int selectedRow = lsm.getMinSelectionIndex();
							// fieldValuesExtend is null until the first setCertificate call, so
							// clicks on the initial blank rows change nothing. An index past the
							// end of the list is caught, and the pane is then set to an empty
							// string.
							if (fieldValuesExtend != null) {
								String str = "";
								try {
									str = fieldValuesExtend.get(selectedRow);
								} catch (Exception e1) {
								}
								jTextPaneDetail.setText(str);
								jTextPaneDetail.repaint();
							}
						}
					}
				});
		// Created once, with a fresh hidden JFrame as owner, and modal. Its statements are
		// replaced on every setCertificate call that meets a certificate-policies extension.
		qualifierStatementView = new QualifierStatementView(new JFrame(), true);
		repaint();
	}

	/**
	 * Sets the cert.
	 *
	 * @param cert
	 *            the cert
	 * @param hasKey
	 *            the has key
	 * @param hasKeyProtected
	 *            the has key protected
	 * @param verifyEnabled
	 *            when false, the verify button is disabled
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void setCertificate(final X509Certificate cert,
			final boolean hasKey, final boolean hasKeyProtected,
			final boolean verifyEnabled) throws IOException {
		// Only disables the button. Passing true leaves its current state unchanged, so a button
		// disabled by an earlier call stays disabled.
		if (!verifyEnabled) {
			jButtonVerify.setEnabled(false);
		}
		// Everything else is shared with the three-argument overload.
		setCertificate(cert, hasKey, hasKeyProtected);
	}

	/**
	 * Sets the cert.
	 *
	 * @param cert
	 *            the cert
	 * @param hasKey
	 *            the has key
	 * @param hasKeyProtected
	 *            the has key protected
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void setCertificate(final X509Certificate cert,
			final boolean hasKey, final boolean hasKeyProtected)
			throws IOException {
		// A null certificate is rejected before any state changes, so the dialog keeps showing the
		// previous certificate.
		if (cert == null) {
			throw new IOException("Certificate is null.");
		}

		// Kept for actionVerifyCertificate, which starts its chain walk from this certificate.
		x509cert = cert;
		// getKeyUsage returns one flag per bit, or null when the certificate has no key-usage
		// extension. Set flags become localized names under the keys "usages.<bit index>". For
		// flags {true, false, true}, the array is sized 3, filled with usages.0 and usages.2, then
		// trimmed to length k = 2. With no extension, the list shows the single "usages.all" text.
		final boolean[] keyUsages2 = cert.getKeyUsage();
		if (keyUsages2 != null) {
			keyUsages = new String[keyUsages2.length];
			int k = 0;
			for (int i = 0; i < keyUsages2.length; i++) {
				if (keyUsages2[i]) {
					keyUsages[k++] = resources.getString("usages." + i);
				}
			}
			// Trims the unused tail. If no flag is set, the list ends up empty.
			keyUsages = Arrays.copyOf(keyUsages, k);
		} else {
			keyUsages = new String[1];
			keyUsages[0] = resources.getString("usages.all");
		}
		// A new model is built around the replaced array, and setModel with a new instance makes
		// the list query size and elements again for the new contents.
		keyUsagesListModel = new AbstractListModel() {
			public int getSize() {
				return keyUsages.length;
			}

			public Object getElementAt(final int i) {
				return keyUsages[i];
			}
		};
		jListKeyUsage.setModel(keyUsagesListModel);
		// Removes the list border each time a certificate is set.
		jListKeyUsage.setBorder(null);
		// Rows from a previous certificate are cleared so the vectors can be reused across calls.
		// They start null on the first call.
		if (fieldNames != null) {
			fieldNames.clear();
		} else {
			fieldNames = new Vector<String>();
		}
		if (fieldValues != null) {
			fieldValues.clear();
		} else {
			fieldValues = new Vector<String>();
		}
		if (fieldValuesExtend != null) {
			fieldValuesExtend.clear();
		} else {
			fieldValuesExtend = new Vector<String>();
		}
		// The summary tab uses names formatted by CertDialog.getPrincipalName, while the structure
		// rows below use the raw Principal.getName text.
		String ps = CertDialog.getPrincipalName(cert.getSubjectDN());
		jTextFieldSubject.setText(" " + ps);

		ps = CertDialog.getPrincipalName(cert.getIssuerDN());
		jTextFieldIssuer.setText(" " + ps);

		// Dates are shown with Date.toLocaleString, which follows the default locale and time
		// zone, in both the summary fields and the structure rows.
		jTextFieldValidFrom.setText(" "
				+ cert.getNotBefore().toLocaleString());
		jTextFieldValidTo
				.setText(" " + cert.getNotAfter().toLocaleString());

		// Chooses the key-status text. hasKey wins; otherwise hasKeyProtected selects
		// "common.keyNot"; with both false, "common.keyNotPIN" is shown.
		if (hasKey) {
			jTextFieldKeys.setText(" " + resources.getString("common.keyIs"));
		} else if (hasKeyProtected) {
			jTextFieldKeys
					.setText(" " + resources.getString("common.keyNot"));
		} else {
			jTextFieldKeys.setText(" "
					+ resources.getString("common.keyNotPIN"));
		}

		// Stays disabled until a certificate-policies extension yields a CPS URL or a user notice
		// for qualifierStatementView.
		buttonUserNotice.setEnabled(false);
		try {
			// ii is the index of the next entry in fieldValues. Rows whose detail text equals
			// their table text copy it with fieldValues.get(ii++), and rows that build their own
			// detail text just advance ii.
			int ii = 0;
			fieldNames.add(resources.getString("f.version"));
			fieldValues.add("" + cert.getVersion());
			fieldValuesExtend.add(fieldValues.get(ii++));

			// The serial is hex-encoded from BigInteger.toByteArray, which includes a sign byte
			// where needed. A serial of 255, for example, yields the two bytes 0x00 and 0xFF.
			BigInteger ser = cert.getSerialNumber();
			fieldNames.add(resources.getString("f.serial"));
			if (ser != null) {
				fieldValues.add(Hex.encodeWithSpace(ser.toByteArray()));
				fieldValuesExtend.add(fieldValues.get(ii++));
			}
			fieldNames.add(resources.getString("f.signAlg"));
			// getAlgName passes most algorithm names through and swaps only a few OID strings for
			// readable names.
			fieldValues.add(getAlgName(cert.getSigAlgName()));
			fieldValuesExtend.add(fieldValues.get(ii++));

			fieldNames.add(resources.getString("f.issuer"));
			// The structure row shows the full issuer name from Principal.getName, unlike the
			// shortened summary field.
			Principal prin = cert.getIssuerDN();
			if (prin != null) {
				fieldValues.add(prin.getName());
				fieldValuesExtend.add(fieldValues.get(ii++));
			}

			fieldNames.add(resources.getString("f.validFrom"));
			fieldValues.add(cert.getNotBefore().toLocaleString());
			fieldValuesExtend.add(fieldValues.get(ii++));

			fieldNames.add(resources.getString("f.validTo"));
			fieldValues.add(cert.getNotAfter().toLocaleString());
			fieldValuesExtend.add(fieldValues.get(ii++));

			fieldNames.add(resources.getString("f.subject"));
			prin = cert.getSubjectDN();
			if (prin != null) {
				fieldValues.add(prin.getName());
				fieldValuesExtend.add(fieldValues.get(ii++));
			}

			fieldNames.add(resources.getString("f.pubKey"));
			// The table text is the algorithm name followed by a key size in parentheses, and the
			// detail pane shows the key's own toString. For an RSA key with a 2048-bit modulus,
			// the row reads "RSA (2048)". The size source depends on which substring the name
			// contains, tested in the order below; a name matching none of them ends as "name ()".
			PublicKey pubKey = cert.getPublicKey();
			if (pubKey != null) {
				String _algName = getAlgName(pubKey.getAlgorithm()) + " (";
				if (_algName.indexOf("RSA") != -1) {
					_algName += ((RSAPublicKey) pubKey).getModulus()
							.bitLength();
				} else if (_algName.indexOf("DSTU") != -1) {
					_algName += ((DSTU4145PublicKey) pubKey).getPoint().getE()
							.getM();
				} else if (_algName.indexOf("GOST") != -1) {
					_algName += ((GOST34310PublicKey) pubKey).getParameters()
							.getP().bitLength();
				} else if (_algName.indexOf("DSA") != -1) {
					_algName += ((DSAPublicKey) pubKey).getParams().getP()
							.bitLength();
				} else if (_algName.indexOf("ECGost") != -1) {
					ECGostR3410CurveParameterSpec ecspec = new ECGostR3410CurveParameterSpec(
							((ECGostR3410PublicKey) pubKey).getParams()
									.getPublicKeyParamSet());
					_algName += ecspec.getP().bitLength();
				} else if (_algName.indexOf("EC") != -1) {
					_algName += ((ECPublicKey) pubKey).getParams().getCurve()
							.getField().getFieldSize();
				}
				_algName += ")";
				fieldValues.add(_algName);
				fieldValuesExtend.add(pubKey.toString());
				ii++;
			}

			// BitString
			ASN1BitString bS = new ASN1BitString(cert.getSubjectUniqueID());
			if (bS != null && !bS.isZero()) {
				fieldNames.add(resources.getString("f.subjectUID"));
				fieldValues.add(Hex.encodeWithSpace(bS.getBytes()));
				fieldValuesExtend.add(fieldValues.get(ii++));
			}
			bS = new ASN1BitString(cert.getIssuerUniqueID());
			if (bS != null && !bS.isZero()) {
				fieldNames.add(resources.getString("f.issuerUID"));
				fieldValues.add(Hex.encodeWithSpace(bS.getBytes()));
				fieldValuesExtend.add(fieldValues.get(ii++));
			}

			// Working sets of extension OIDs. Each known extension handled below removes its OID
			// from whichever set holds it, so the two passes at the end list only extensions this
			// method does not decode. A null result becomes the shared empty set, on which
			// contains is false, so remove is not reached.
			Set _critica = cert.getCriticalExtensionOIDs();
			if (_critica == null) {
				_critica = Collections.EMPTY_SET;
			}
			Set _noncritica = cert.getNonCriticalExtensionOIDs();
			if (_noncritica == null) {
				_noncritica = Collections.EMPTY_SET;
			}
			// Appended only to the detail text, after two line breaks, so the table column never
			// shows criticality.
			String criticalMark = "\n\n** "
					+ resources.getString("ext.critical");
			String noncriticalMark = "\n\n** "
					+ resources.getString("ext.nonCritical");

			// ================= KeyUsage =========================
			String OID = "2.5.29.15";
			// Because getKeyUsages falls back to the usages.all text, this row appears even
			// without a key-usage extension, unless that text is empty.
			String _str = getKeyUsages(cert);
			if (!_str.equals("")) {
				fieldNames.add(resources.getString("f.keyUsage"));
				fieldValues.add(_str);
				// The same closing pattern ends every known extension. The short text goes to the
				// table, the marker from whichever set holds the OID is appended for the detail
				// pane, and the OID is removed so the unknown pass skips it. An OID found in
				// neither set gets no marker.
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= SubjectAltName =========================
			OID = "2.5.29.17";
			// parseAltName returns an empty string when there are no alternative names, and then
			// no row is added for them.
			_str = parseAltName(cert.getSubjectAlternativeNames());
			if (!_str.equals("")) {
				fieldNames.add(resources.getString("ext.subjectAltName"));
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= IssuerAltName =========================
			OID = "2.5.29.18";
			_str = parseAltName(cert.getIssuerAlternativeNames());
			if (!_str.equals("")) {
				fieldNames.add(resources.getString("ext.issuerAltName"));
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= ExtendedKeyUsage =========================
			OID = "2.5.29.37";
			_str = "";
			// getExtendedKeyUsage gives the purpose OIDs. Each item is converted to
			// ObjectIdentifier because ExtendedKeyUsage.map is looked up with that type, and items
			// of an unrecognized type leave oi null and are skipped.
			List _list = cert.getExtendedKeyUsage();
			if (_list != null) {
				fieldNames.add(resources.getString("ext.extKeyUsage"));
				Iterator it = _list.iterator();
				try {
					while (it.hasNext()) {
						Object item = it.next();
						ObjectIdentifier oi = null;
						try {
							if (item instanceof String) {
								oi = ObjectIdentifier.of((String) item);
							} else if (item instanceof ASN1ObjectIdentifier) {
								oi = ObjectIdentifier.of(((ASN1ObjectIdentifier) item).toString());
							} else if (item instanceof ObjectIdentifier) {
								oi = (ObjectIdentifier) item;
							}
						} catch (Exception e) {
						}
						if (oi != null) {
							if (!_str.equals("")) {
								_str += ", \n";
							}
							try {
								_str += resources
										.getString("eku."
												+ (String) ExtendedKeyUsage.map.get(oi));
							} catch (Exception e) {
								_str += oi;
							}
						}
					}
				} catch (Exception e) {
					// A failure outside the per-item handling discards the whole list text,
					// leaving an empty table value for the row.
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= KeyUsageRestriction =========================
			OID = "2.5.29.4"; // KeyUsageRestriction
			// getExtensionValue returns the DER OCTET STRING that wraps the extension value. Every
			// extension below therefore first decodes that wrapper with ASN1OctetString and parses
			// the inner bytes.
			byte[] val = cert.getExtensionValue(OID);
			if (val != null) {
				_str = resources.getString("ext.keyUsageRestriction");
				fieldNames.add(_str);
				_str += ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// The value is expected to be a sequence whose first element holds the purpose
					// OID two levels down and whose second element is a bit string of restricted
					// key usages. Only the first purpose is read. Two purpose OIDs have resource
					// names; any other is printed as dotted text.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						ObjectIdentifier purposeOID = seq[0].data.getDerValue().data.getDerValue().getOID();
						String str = purposeOID.toString();
						_str += "\n    ";
						if (str.equals("1.3.6.1.4.1.311.2.1.22")) {
							_str += resources
									.getString("eku.commercialCodeSigning");
						} else if (str.equals("1.3.6.1.4.1.311.2.1.21")) {
							_str += resources
									.getString("eku.individualCodeSigning");
						} else {
							_str += str;
						}
						ASN1BitString keyBitUsage = null;
						String rKeyUsages = "";
						// The bit string goes through KeyUsage to get one flag per usage bit, and
						// the names reuse the "usages.<index>" keys of the key-usage row. A
						// decoding failure here leaves the usage list empty, while the heading for
						// restricted usages is still appended.
						try {
							byte[] bits = (byte[]) seq[1].getBitString();
							keyBitUsage = new ASN1BitString(bits, 0);
							boolean[] ab = new KeyUsage(keyBitUsage).getBits();
							if (ab != null) {
								for (int i = 0; i < ab.length; i++) {
									if (ab[i]) {
										if (!rKeyUsages.equals("")) {
											rKeyUsages += "\n      ";
										}
										rKeyUsages += resources
												.getString("usages." + i);
									}
								}
							} else {
								rKeyUsages += resources
										.getString("usages.all");
							}
						} catch (Exception e4) {
						}
						_str += "\n    "
								+ resources.getString("eku.restrictedKeyUsage")
								+ "\n      " + rKeyUsages;
					}
				} catch (Exception ex) {
				}

				// The row is added once the extension exists, whatever parsing managed. A failure
				// keeps the text built before it, so at least the heading is shown.
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= PrivateKeyUsagePeriod =========================
			OID = "2.5.29.16";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				_str = resources.getString("ext.privateKeyUsagePeriod");
				fieldNames.add(_str);
				_str += ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);

					// Each bound is read in its own try, so a period with only one of not_before
					// or not_after still shows that one. A missing bound leaves the Date null, and
					// the resulting exception from toLocaleString is caught.
					PrivateKeyUsageExtension _ext = new PrivateKeyUsageExtension(
							false, asn1Octet.getByteArray());
					Date _d = null;
					try {
						_d = (Date) _ext.get("not_before");
						_str += "\n    "
								+ resources.getString("f.validFrom") + "="
								+ _d.toLocaleString();
					} catch (Exception ex) {
					}
					try {
						_d = (Date) _ext.get("not_after");
						_str += "\n    " + resources.getString("f.validTo")
								+ "=" + _d.toLocaleString();
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= SubjectKeyIdentifier =========================
			OID = "2.5.29.14";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.subjectKeyId"));
				try {
					// The identifier is taken through X509Utils rather than from val, which only
					// shows that the extension exists. On failure, the row shows an empty value.
					byte[] keyId = X509Utils.getSubjectKeyIdentifier(cert);
					_str = Hex.encodeWithSpace(keyId);
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= AuthorityKeyIdentifier_OLD =========================
			OID = "2.5.29.1";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.issuerKeyId"));
				// The detail text starts with the old-form heading, while the table label is the
				// same one the newer authority key identifier row uses.
				_str = resources.getString("ext.oldissuerKeyId");
				_str += ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerValue derV = new DerValue(asn1Octet.getByteArray());
					// Walks the elements of the decoded sequence one at a time. Each
					// context-specific element is retagged to the universal tag its parser
					// expects: primitive [0] becomes OCTET STRING (4) for KeyIdentifier,
					// constructed [1] becomes SEQUENCE (48) for the issuer Name, and primitive [2]
					// becomes INTEGER (2) for SerialNumber. Elements of any other form are read
					// and skipped.
					while (derV.data != null
							&& derV.data.available() != 0) {
						DerValue argValue = derV.data.getDerValue();
						if ((argValue.isContextSpecific((byte) 0))
								&& (!argValue.isConstructed())) {
							argValue.resetTag((byte) 4);
							_str += "\n    " + resources.getString("ext.keyId")
									+ "=";
							try {
								// A part that fails to parse prints ERROR in place of its value,
								// so the other parts are still shown.
								KeyIdentifier kid = new KeyIdentifier(argValue);
								_str += Hex.encodeWithSpace(kid.getIdentifier());
							} catch (Exception ex1) {
								_str += "ERROR";
							}
						} else if ((argValue.isContextSpecific((byte) 1))
								&& (argValue.isConstructed())) {
							argValue.resetTag((byte) 48);
							_str += "\n    "
									+ resources.getString("ext.authorityCertIssuer")
									+ "=";
							try {
								Name aIssuer = new Name(argValue.getDataBytes());
								_str += "\n      " + aIssuer.toString();
							} catch (Exception ex2) {
								_str += "ERROR";
							}
						} else if ((argValue.isContextSpecific((byte) 2))
								&& (!argValue.isConstructed())) {
							argValue.resetTag((byte) 2);
							_str += "\n    "
									+ resources
											.getString("ext.authorityCertSerialNumber")
									+ "=";
							try {
								SerialNumber aSerialNo = new SerialNumber(argValue);
								byte[] result = aSerialNo.getNumber().toByteArray();
								_str += Hex.encodeWithSpace(result);
							} catch (Exception ex3) {
								_str += "ERROR";
							}
						}

					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= AuthorityKeyIdentifier =========================
			OID = "2.5.29.35";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				// This row and the older-form row share the label "ext.issuerKeyId", so a
				// certificate carrying both shows two rows with the same name. Each component is
				// optional and printed only when present, and a parse failure clears the whole
				// text.
				fieldNames.add(resources.getString("ext.issuerKeyId"));
				_str = resources.getString("ext.issuerKeyId") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					AuthorityKeyIdentifier authKeyId = new AuthorityKeyIdentifier(
							false, asn1Octet.getByteArray());
					byte[] kId = authKeyId.getKeyIdentifier();
					if (kId != null) {
						_str += "\n    " + resources.getString("ext.keyId") + "="
								+ Hex.encodeWithSpace(kId);
					}
					if (authKeyId.getCertIssuer() != null) {
						_str += "\n    "
								+ resources
										.getString("ext.authorityCertIssuer")
								+ "=" + authKeyId.getCertIssuer().toString();
					}
					if (authKeyId.getCertSerialNumber() != null) {
						_str += "\n    "
								+ resources
										.getString("ext.authorityCertSerialNumber")
								+ "="
								+ Hex.encodeWithSpace(authKeyId
										.getCertSerialNumber().toByteArray());
					}
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= CertificatePolicies =========================
			OID = "2.5.29.32";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.certPolicy"));
				_str = "";
				// Resets the qualifier viewer and its button first, so values from a previously
				// shown certificate do not carry over.
				qualifierStatementView.setURLQStatement(null);
				qualifierStatementView.setTextQStatement(null);
				buttonUserNotice.setEnabled(false);
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Policies are numbered from 1 in the text, with a blank line between them. A
					// policy whose PolicyInformation cannot be built stops the loop, so later
					// policies are not listed.
					DerValue[] policies = dis.getSequence(0);
					if (policies != null) {
						for (int i = 0; i < policies.length; i++) {
							if (i != 0) {
								_str += "\n";
							}
							_str += "[" + (i + 1) + "] "
									+ resources.getString("ext.certPolicy")
									+ ":" + "\n";
							// создадим объект PolicyInformation для каждой
							// политики
							PolicyInformation pI = null;
							try {
								pI = new PolicyInformation(policies[i]);
							} catch (Exception ex1) {
								break;
							}
							_str += "    " + "OID="
									+ pI.getPolicyIdentifier().getIdentifier().toString();
							// Two policy OIDs get a localized label in parentheses, and their
							// qualifiers are not listed. Every other policy lists its qualifiers
							// numbered [policy,qualifier]; the second qualifier of the first
							// policy appears as [1,2].
							if (pI.getPolicyIdentifier().getIdentifier()
									.toString().equals("1.2.804.2.1.1.1.2.2")) {
								_str += " ("
										+ resources.getString("ext.policy.ua")
										+ ")";
							} else if (pI.getPolicyIdentifier().getIdentifier()
									.toString().equals("1.2.804.2.1.1.1.2.1")) {
								_str += " ("
										+ resources
												.getString("ext.qcStatements.diglaw.UA")
										+ ")";
							} else {
								Set _inf = pI.getPolicyQualifiers();
								if (_inf != null && _inf.size() > 0) {
									Iterator it = _inf.iterator();
									for (int j = 0; j < _inf.size(); j++) {
										_str += "\n    ["
												+ (i + 1)
												+ ","
												+ (j + 1)
												+ "] "
												+ resources
														.getString("ext.policy.qualifierInfo")
												+ ":";
										PolicyQualifierInfo pqI = (PolicyQualifierInfo) it
												.next();
										// A CPS qualifier is an IA5String. Its text goes into the
										// table text and becomes the URL statement of
										// qualifierStatementView, and the viewer button is
										// enabled. With several CPS qualifiers, the last one
										// decoded is kept.
										String oid = pqI.getPolicyQualifierId();
										if (oid.equals(X509Extension.id_qt_cps
												.toString())) {
											_str += "\n        "
													+ resources
															.getString("ext.policy.cps")
													+ "(" + oid + ")=";
											try {
												ASN1IA5String str = new ASN1IA5String();
												ASN1Tools.derDecode(pqI
														.getPolicyQualifier(),
														str);
												_str += str.getString();
												qualifierStatementView
														.setURLQStatement(str
																.getString());
												buttonUserNotice.setEnabled(true);
											} catch (Exception ex2) {
												_str += "Error string!!!";
											}
										} else if (oid
												.equals(X509Extension.id_qt_unotice
														.toString())) {
											_str += "\n        "
													+ resources
															.getString("ext.policy.userNotice")
													+ " (" + oid + ")";
											// A user notice is a SEQUENCE that may start with a
											// notice reference, itself a SEQUENCE, and may hold an
											// explicit text. When the first element is a SEQUENCE,
											// it is treated as the reference, and any explicit
											// text is the second element; otherwise the first
											// element is the explicit text. The text is decoded by
											// its string tag, with tag 26 read through
											// ASN1VisibleString; other tags leave it empty.
											byte[] quall = pqI
													.getPolicyQualifier();
											dis = new DerInputStream(quall);
											DerValue[] seq1 = dis.getSequence(0);
											String notice = "";
											try {
												if (seq1[0].getTag() == DerValue.tag_Sequence) {
													if (seq1.length > 1) {
														switch (seq1[1].tag) {
														case DerValue.tag_IA5String:
															notice = seq1[1].getIA5String();
															break;
														case DerValue.tag_UniversalString:
															notice = seq1[1].getAsString();
															break;
														case DerValue.tag_BMPString:
															notice = seq1[1].getBMPString();
															break;
														case DerValue.tag_UTF8String:
															notice = seq1[1].getUTF8String();
															break;
														case 26: // VisibleString
															ASN1VisibleString visStr = new ASN1VisibleString();
															ASN1Tools.derDecode(
																	seq1[1].toByteArray(),
																	visStr);
															notice = visStr.getString();
															break;
														}
														_str += "\n        "
																+ resources
																		.getString("ext.policy.userNotice.explicitText")
																+ "="
																+ notice;
													}
													// The notice reference is parsed again. Its first
													// element is the organization string, and its second
													// is a SEQUENCE of integers printed comma-separated,
													// so notice numbers 1 and 2 give "1, 2".
													dis = new DerInputStream(
															seq1[0].toByteArray());
													seq1 = dis
															.getSequence(0);
													_str += "\n        "
															+ resources
																	.getString("ext.policy.userNotice.organization")
															+ "="
															+ seq1[0]
																	.getAsString();
													dis = new DerInputStream(
															seq1[1].toByteArray());
													seq1 = dis
															.getSequence(0);
													_str += "\n        "
															+ resources
																	.getString("ext.policy.userNotice.noticeNumbers")
															+ "=";
													for (int u = 0; u < seq1.length; u++) {
														_str += seq1[u]
																.getBigInteger();
														if (u != seq1.length - 1) {
															_str += ", ";
														}
													}
												} else {
													switch (seq1[0].tag) {
													case DerValue.tag_IA5String:
														notice = seq1[0].getIA5String();
														break;
													case DerValue.tag_UniversalString:
														notice = seq1[0].getAsString();
														break;
													case DerValue.tag_BMPString:
														notice = seq1[0].getBMPString();
														break;
													case DerValue.tag_UTF8String:
														notice = seq1[0].getUTF8String();
														break;
													case 26: // VisibleString
														ASN1VisibleString visStr = new ASN1VisibleString();
														ASN1Tools.derDecode(
																seq1[0].toByteArray(),
																visStr);
														notice = visStr.getString();
														break;
													}
													_str += "\n        "
															+ resources
																	.getString("ext.policy.userNotice.explicitText")
															+ "=" + notice;
												}
											} catch (Exception ex2) {
												// If the structure differs from what is expected,
												// the raw qualifier bytes are shown as hex instead.
												_str += "\n        "
														+ Hex.encodeWithSpace(quall);
											}
											// The viewer receives the explicit text, or an empty
											// string when none was decoded, and the button is
											// enabled in either case.
											qualifierStatementView
													.setTextQStatement(notice);
											buttonUserNotice.setEnabled(true);

										} else {
											// Qualifiers of other types show their OID and the
											// qualifier's toString.
											_str += "\n        "
													+ "OID: "
													+ resources
															.getString("ext.policy.unknown")
													+ "("
													+ oid
													+ ")"
													+ "\n        "
													+ pqI.getPolicyQualifier()
															.toString();
										}
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					// A failure anywhere else in the policy parsing empties the whole value.
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= PolicyMapping =========================
			OID = "2.5.29.33";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				// Only the first mapping, seq[0], is read. Its OIDs are labelled by position with
				// keys "ext.policyMaps.0" and "ext.policyMaps.1", and one policy OID gets the same
				// localized suffix as in the policies row. Errors are printed to standard output
				// and leave only the heading.
				fieldNames.add(resources.getString("ext.policyMaps"));
				_str = resources.getString("ext.policyMaps") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						DerInputStream dIS = new DerInputStream(
								seq[0].toByteArray());
						DerValue[] polSeq = dIS.getSequence(0);
						for (int j = 0; j < polSeq.length; j++) {
							String str = polSeq[j].getOID().toString();
							_str += "\n    [" + (j + 1) + "] "
									+ resources.getString("ext.policyMaps." + j)
									+ ": OID=" + str;
							if (str.equals("1.2.804.2.1.1.1.2.2")) {
								_str += " (" + resources.getString("ext.policy.ua")
										+ ")";
							}
						}
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= PolicyConstraints =========================
			OID = "2.5.29.36";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.policyConstraint"));
				_str = resources.getString("ext.policyConstraint") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					// Both constraint values are printed exactly as the PolicyConstraints getters
					// return them.
					PolicyConstraints pc = new PolicyConstraints(true,
							asn1Octet.getByteArray());
					_str += "\n    "
							+ resources.getString("ext.requireExplicitPolicy")
							+ "=" + pc.getRequireExplicitPolicy();
					_str += "\n    "
							+ resources.getString("ext.inhibitPolicyMapping")
							+ "=" + pc.getInhibitPolicyMapping();
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= BasicConstraints =========================
			OID = "2.5.29.19";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.basicCostraint"));
				_str = resources.getString("ext.basicCostraint") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Interprets the decoded SEQUENCE by its element count. Two elements are the
					// CA flag and the path length, so (TRUE, 0) shows the CA label with path
					// length 0. A single BOOLEAN shows CA or end entity with the no-constraint
					// text. A single element of another type is taken as the path length under the
					// end-entity label. An empty sequence, the DER form when cA is false and no
					// length is given, shows end entity without a constraint.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						_str += "\n    "
								+ resources.getString("ext.subjectType") + "=";
						if (seq.length == 2) {
							if (seq[0].getBoolean()) {
								_str += resources.getString("ext.subjectTypeCA");
							} else {
								_str += resources
										.getString("ext.subjectTypeEndEntity");
							}

							_str += "\n    "
									+ resources.getString("ext.pathLenConstraint")
									+ "=";
							if (seq.length == 2) {
								_str += seq[1].getInteger();
							} else {
								_str += resources
										.getString("ext.pathLenConstraintNo");
							}
						}
						if (seq.length == 1) {
							if (seq[0].tag == DerValue.tag_Boolean) {
								if (seq[0].getBoolean()) {
									_str += resources
											.getString("ext.subjectTypeCA");
								} else {
									_str += resources
											.getString("ext.subjectTypeEndEntity");
								}

								_str += "\n    "
										+ resources.getString("ext.pathLenConstraint")
										+ "="
										+ resources
												.getString("ext.pathLenConstraintNo");
							} else {
								_str += resources
										.getString("ext.subjectTypeEndEntity");
								_str += "\n    "
										+ resources.getString("ext.pathLenConstraint")
										+ "=";
								_str += seq[0].getInteger();

							}
						} else if (seq.length == 0) {
							_str += resources.getString("ext.subjectTypeEndEntity");
							_str += "\n    "
									+ resources.getString("ext.pathLenConstraint")
									+ "="
									+ resources
											.getString("ext.pathLenConstraintNo");
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= BasicConstraints (old) ==================
			OID = "2.5.29.10";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.basicCostraint"));
				// The row label reuses "ext.basicCostraint", while the detail text starts with the
				// "ext.basicCostraintOld" heading. Parsing follows the newer form, except that a
				// single non-BOOLEAN element may be an INTEGER, a BIT STRING or something else.
				_str = resources.getString("ext.basicCostraintOld") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						_str += "\n    "
								+ resources.getString("ext.subjectType") + "=";
						if (seq.length == 2) {
							if (seq[0].getBoolean()) {
								_str += resources.getString("ext.subjectTypeCA");
							} else {
								_str += resources
										.getString("ext.subjectTypeEndEntity");
							}

							_str += "\n    "
									+ resources.getString("ext.pathLenConstraint")
									+ "=";
							if (seq.length == 2) {
								_str += seq[1].getInteger();
							} else {
								_str += resources
										.getString("ext.pathLenConstraintNo");
							}
						}
						if (seq.length == 1) {
							if (seq[0].tag == DerValue.tag_Boolean) {
								if (seq[0].getBoolean()) {
									_str += resources
											.getString("ext.subjectTypeCA");
								} else {
									_str += resources
											.getString("ext.subjectTypeEndEntity");
								}

								_str += "\n    "
										+ resources.getString("ext.pathLenConstraint")
										+ "="
										+ resources
												.getString("ext.pathLenConstraintNo");
							} else {
								_str += resources
										.getString("ext.subjectTypeEndEntity");
								_str += "\n    "
										+ resources.getString("ext.pathLenConstraint")
										+ "=";
								if (seq[0].tag == DerValue.tag_Integer) {
									_str += seq[0].getInteger();
								} else if (seq[0].tag == DerValue.tag_BitString) {
									// A one-byte bit string 0x80 is shown as no constraint. Any
									// other bit string is read as a signed big-endian number, so
									// bytes 0x01 0x00 show 256. Other element types fall back to
									// hex of their encoding.
									byte[] bits = seq[0].getBitString();
									if (bits.length == 1
											&& bits[0] == ((byte) 0x80)) {
										_str += resources
												.getString("ext.pathLenConstraintNo");
									} else {
										_str += new BigInteger(bits);
									}
								} else {
									_str += Hex.encodeWithSpace(seq[0].toByteArray());
								}
							}
						} else if (seq.length == 0) {
							_str += resources.getString("ext.subjectTypeEndEntity");
							_str += "\n    "
									+ resources.getString("ext.pathLenConstraint")
									+ "="
									+ resources
											.getString("ext.pathLenConstraintNo");
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= NameConstraints =========================
			OID = "2.5.29.30";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.nameCostraint"));
				_str = resources.getString("ext.nameCostraint") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					// Reads the NameConstraints SEQUENCE element by element: [0] holds permitted
					// subtrees and [1] excluded subtrees. Each is retagged as a universal SEQUENCE
					// (48) so GeneralSubtrees can parse it. Every subtree then prints as [n] with
					// its minimum..maximum range on one line and its general name on the next.
					DerValue derV2 = new DerValue(asn1Octet.getByteArray());
					if (derV2.data == null) {
						return;
					}
					while (derV2.data.available() != 0) {
						DerValue derV1 = derV2.data.getDerValue();
						if ((derV1.isContextSpecific((byte) 0))
								&& (derV1.isConstructed())) {
							_str += "\n  "
									+ resources
											.getString("ext.permittedSubtrees");
							derV1.resetTag((byte) 48);
							GeneralSubtrees gsPermitted = new GeneralSubtrees(
									derV1);
							List gTre = gsPermitted.trees();
							if (gTre != null && !gTre.isEmpty()) {
								for (int i = 0; i < gTre.size(); i++) {
									GeneralSubtree gSubTree = (GeneralSubtree) gTre
											.get(i);
									_str += "\n    [" + (i + 1) + "] "
											+ resources.getString("ext.subtrees")
											+ " (" + gSubTree.getMinimum()
											+ ".." + gSubTree.getMaximum() + ")";
									_str += "\n      "
											+ gSubTree.getName().toString();
								}
							}
						} else if ((derV1.isContextSpecific((byte) 1))
								&& (derV1.isConstructed())) {
							_str += "\n  "
									+ resources
											.getString("ext.excludedSubtrees");
							derV1.resetTag((byte) 48);
							GeneralSubtrees gsPermitted = new GeneralSubtrees(
									derV1);
							List gTre = gsPermitted.trees();
							if (gTre != null && !gTre.isEmpty()) {
								for (int i = 0; i < gTre.size(); i++) {
									GeneralSubtree gSubTree = (GeneralSubtree) gTre
											.get(i);
									_str += "\n    [" + (i + 1) + "] "
											+ resources.getString("ext.subtrees")
											+ " (" + gSubTree.getMinimum()
											+ ".." + gSubTree.getMaximum() + ")";
									_str += "\n      "
											+ gSubTree.getName().toString();
								}
							}
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= CRLDistributionPoints =========================
			OID = "2.5.29.31";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.crlDistPoint"));
				_str = resources.getString("ext.crlDistPoint") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Each DistributionPoint contributes its full-name list, one general name per
					// line, under a 1-based index. Only the full-name form is printed, and parsing
					// stops at the first failure, keeping the text built so far.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						for (int i = 0; i < seq.length; i++) {
							_str += "\n  [" + (i + 1) + "] "
									+ resources.getString("ext.crlDistPoint.name")
									+ ":";
							DistributionPoint dP = new DistributionPoint(seq[i]);
							GeneralNames gN = dP.getFullName();
							List names = gN.names();
							_str += "\n  "
									+ resources.getString("ext.crlDistPoint.fullname")
									+ ":";
							for (int j = 0; j < names.size(); j++) {
								_str += "\n      "
										+ ((GeneralName) names.get(j)).toString();
							}
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= FreshestCRL =========================
			OID = "2.5.29.46";
			val = cert.getExtensionValue(OID);
			// Parsed exactly like the distribution points above, under the delta-CRL heading.
			if (val != null) {
				fieldNames.add(resources.getString("ext.crlDeltaDistPoint"));
				_str = resources.getString("ext.crlDeltaDistPoint") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						for (int i = 0; i < seq.length; i++) {
							_str += "\n  [" + (i + 1) + "] "
									+ resources.getString("ext.crlDistPoint.name")
									+ ":";
							DistributionPoint dP = new DistributionPoint(seq[i]);
							GeneralNames gN = dP.getFullName();
							List names = gN.names();
							_str += "\n  "
									+ resources.getString("ext.crlDistPoint.fullname")
									+ ":";
							for (int j = 0; j < names.size(); j++) {
								_str += "\n      "
										+ ((GeneralName) names.get(j)).toString();
							}
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= AuthorityInfoAccess =========================
			OID = "1.3.6.1.5.5.7.1.1";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.AIA"));
				_str = resources.getString("ext.AIA") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Each AccessDescription prints its method and location. Methods under the
					// 1.3.6.1.5.5.7.48 arc whose final number is 1 to 7 map to resource labels;
					// method 1.3.6.1.5.5.7.48.2 shows the "ext.caIssuers" label followed by
					// "(1.3.6.1.5.5.7.48.2)". Any other method shows "ext.accessUnknown" with its
					// OID.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						for (int i = 0; i < seq.length; i++) {
							AccessDescription aD = new AccessDescription(
									seq[i]);
							_str += "\n    [" + (i + 1) + "] "
									+ resources.getString("ext.accessMethod") + "=";
							String meth = aD.getAccessMethod().toString();
							if (meth.equals("1.3.6.1.5.5.7.48." + 1)) {
								_str += resources.getString("ext.ocsp");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 2)) {
								_str += resources.getString("ext.caIssuers");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 3)) {
								_str += resources.getString("ext.timeStamping");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 4)) {
								_str += resources.getString("ext.dvcs");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 5)) {
								_str += resources.getString("ext.caRepository");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 6)) {
								_str += resources.getString("ext.ocspArchiveCutoff");
							} else if (meth.equals("1.3.6.1.5.5.7.48." + 7)) {
								_str += resources.getString("ext.ocspServiceLocator");
							} else {
								_str += resources.getString("ext.accessUnknown");
							}
							_str += " (" + meth + ")";

							_str += "\n    "
									+ resources.getString("ext.accessLocation")
									+ "="
									+ aD.getAccessLocation().toString();
						}
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= SubjectInfoAccess =========================
			OID = "1.3.6.1.5.5.7.1.11";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.SIA"));
				_str = resources.getString("ext.SIA") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Uses the same mapping as the authority-information row, with the OID strings
					// written out in full. Errors here are swallowed without being printed.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						for (int i = 0; i < seq.length; i++) {
							AccessDescription aD = new AccessDescription(
									seq[i]);
							_str += "\n    [" + (i + 1) + "] "
									+ resources.getString("ext.accessMethod") + "=";
							String meth = aD.getAccessMethod().toString();
							if (meth.equals("1.3.6.1.5.5.7.48.1")) {
								_str += resources.getString("ext.ocsp");
							} else if (meth.equals("1.3.6.1.5.5.7.48.2")) {
								_str += resources.getString("ext.caIssuers");
							} else if (meth.equals("1.3.6.1.5.5.7.48.3")) {
								_str += resources.getString("ext.timeStamping");
							} else if (meth.equals("1.3.6.1.5.5.7.48.4")) {
								_str += resources.getString("ext.dvcs");
							} else if (meth.equals("1.3.6.1.5.5.7.48.5")) {
								_str += resources.getString("ext.caRepository");
							} else if (meth.equals("1.3.6.1.5.5.7.48.6")) {
								_str += resources.getString("ext.ocspArchiveCutoff");
							} else if (meth.equals("1.3.6.1.5.5.7.48.7")) {
								_str += resources.getString("ext.ocspServiceLocator");
							} else {
								_str += resources.getString("ext.accessUnknown");
							}
							_str += " (" + meth + ")";

							_str += "\n    "
									+ resources.getString("ext.accessLocation")
									+ "="
									+ aD.getAccessLocation().toString();
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= NetscapeCertificateType =========================
			OID = "2.16.840.1.113730.1.1";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscapeType"));
				_str = resources.getString("ext.netscapeType") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					// Each set bit j adds a line with the label keyed by that bit index, followed
					// by a comma, including after the last one.
					NetscapeCertType nct = new NetscapeCertType(false,
							asn1Octet.getByteArray());
					boolean[] ab = nct.getBitString();
					if (ab != null) {
						for (int j = 0; j < ab.length; j++) {
							if (ab[j]) {
								_str += "\n  "
										+ resources
												.getString("ext.netscape." + j)
										+ ",";
							}
						}
					}
				} catch (Exception ex) {
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= CN =========================
			OID = "2.5.4.3";
			// Looks for an extension whose OID is the attribute type used for common names. Known
			// string tags are decoded and trimmed; any other value is unwrapped once, and its full
			// encoding is taken as text. The result is then decoded again: its characters are
			// turned back into bytes with ISO-8859-1 and read as windows-1251.
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add("CN");
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerValue dV = new DerValue(asn1Octet.getByteArray());
					String ss = "";
					if (dV.tag == DerValue.tag_PrintableString) {
						ss = dV.getPrintableString().trim();
					} else if (dV.tag == DerValue.tag_UniversalString) {
						ss = dV.getAsString().trim();
					} else if (dV.tag == DerValue.tag_UTF8String) {
						ss = dV.getUTF8String().trim();
					} else if (dV.tag == DerValue.tag_BMPString) {
						ss = dV.getBMPString().trim();
					} else if (dV.tag == DerValue.tag_IA5String) {
						ss = dV.getIA5String().trim();
					} else {
						dV = dV.data.getDerValue();
						ss = new String(dV.toByteArray());
					}
					_str = new String(ss.getBytes("ISO-8859-1"),
							"windows-1251");
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				// Unlike the other rows, the detail text is rebuilt with a heading and does not
				// include the criticality marker computed just before it.
				fieldValuesExtend.add(resources.getString("ext.CN") + ":"
						+ "\n    " + _str);
				ii++;
			}
			// ================= Netscape Server Name =========================
			OID = "2.16.840.1.113730.1.12";
			// This extension and the next five each hold a single IA5String. Each prints its label
			// and the string, and a decoding failure leaves an empty value.
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.serverName"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.serverName")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape Cert Comment =========================
			OID = "2.16.840.1.113730.1.13";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.certComment"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.certComment")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape CA Policy URL =========================
			OID = "2.16.840.1.113730.1.8";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.caPolicyURL"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.caPolicyURL")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape CA Revocation URL =========================
			OID = "2.16.840.1.113730.1.4";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.caRevocationURL"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.caRevocationURL")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape CA Cert Renewal URL =========================
			OID = "2.16.840.1.113730.1.7";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.certRenewal"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.certRenewal")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape Revocation URL =========================
			OID = "2.16.840.1.113730.1.3";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.revocationURL"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.revocationURL")
							+ ":" + "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape Base URL =========================
			OID = "2.16.840.1.113730.1.2";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.baseURL"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					ASN1IA5String anS = new ASN1IA5String();
					ASN1Tools.derDecode(asn1Octet.getByteArray(), anS);
					_str = resources.getString("ext.netscape.baseURL") + ":"
							+ "\n    " + anS.getValue().toString();
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Netscape Cert Sequence =========================
			OID = "2.16.840.1.113730.1.5";
			// The inner bytes are not decoded further and are shown only as hex.
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.netscape.certSequence"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					_str = resources.getString("ext.netscape.certSequence")
							+ ":" + "\n    "
							+ Hex.encodeWithSpace(asn1Octet.getByteArray());
				} catch (Exception ex) {
					_str = "";
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Entrust Version =========================
			OID = "1.2.840.113533.7.65.0";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.entrustVersion"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Expects a SEQUENCE of a GeneralString version and an optional BIT STRING of
					// flags, which is shown as hex. On failure the text uses a different resource
					// key and shows hex of val, which still includes the outer OCTET STRING
					// wrapper.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null && seq.length > 0) {
						_str = resources.getString("ext.entrustVersion") + ":";
						if (seq[0].tag == DerValue.tag_GeneralString) {
							_str += "\n    "
									+ resources.getString("f.version") + "="
									+ seq[0].getGeneralString();
						}
						if (seq.length == 2) {
							if (seq[1].tag == DerValue.tag_BitString) {
								_str += "\n    "
										+ resources
												.getString("ext.entrustInfoFlags")
										+ "="
										+ Hex.encodeWithSpace((byte[]) seq[1]
												.getBitString());
							}
						}
					}
				} catch (Exception ex) {
					_str = resources.getString("ext.netscape.entrustVersion")
							+ ":" + "\n    " + Hex.encodeWithSpace(val);
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Microsoft Template Name =========================
			OID = "1.3.6.1.4.1.311.20.2";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.msCertTemplateName"));
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					// The name is decoded according to its string tag, with getAsString for any
					// other tag. On failure, the raw extension bytes are dumped as hex.
					DerValue dV = new DerValue(asn1Octet.getByteArray());
					String prf = resources.getString("ext.msTemplateName")
							+ ":" + "\n    ";
					if (dV.tag == DerValue.tag_BMPString) {
						_str = prf + dV.getBMPString();
					} else if (dV.tag == DerValue.tag_PrintableString) {
						_str = prf + dV.getPrintableString();
					} else if (dV.tag == DerValue.tag_UTF8String) {
						_str = prf + dV.getUTF8String();
					} else {
						_str = prf + dV.getAsString();
					}
				} catch (Exception ex) {
					_str = resources.getString("ext.msTemplateName") + ":"
							+ "\n    " + Hex.encodeWithSpace(val);
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= QcStatement =========================
			OID = "1.3.6.1.5.5.7.1.3";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.qualification"));
				try {
					_str = resources.getString("ext.qcStatements") + ":";
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					// Each QCStatement is numbered from 1 and described by the type of its
					// statement info. A MonetaryValue shows currency, amount and exponent; an
					// ASN1Integer shows a retention period; SemanticsInformation shows its
					// identifier and registration authorities. Other info types add only the
					// number. Statements without info are identified by OID, and three of those
					// OIDs have resource labels.
					QCStatements qCS = new QCStatements(asn1Octet.getByteArray());
					for (int i = 0; i < qCS.size(); i++) {
						_str += "\n    [" + (i + 1) + "] ";
						QCStatement qC = qCS.get(i);
						ASN1Type obj = qC.getStatementInfo();
						if (obj != null) {
							if (obj instanceof MonetaryValue) {
								_str += resources.getString("ext.etsi.qcs.QcLimitValue")
										+ ":";
								MonetaryValue mV = (MonetaryValue) obj;
								Iso4217CurrencyCode c = mV.getCurrency();
								_str += "\n      "
										+ resources.getString("ext.etsi.qcs.Iso4217CurrencyCode")
										+ "=";
								// The currency prints in whichever form the code carries,
								// alphabetic or numeric.
								if (c.isAlphabetic()) {
									_str += c.getAlphabetic();
								} else {
									_str += c.getNumeric();
								}
								// Amount and exponent are printed separately. The value they
								// denote is amount × 10^exponent, so amount 5 with exponent 3
								// stands for 5000. The "ext.etsi.qcs.value" text follows them.
								_str += "\n      amount  =" + mV.getAmount();
								_str += "\n      exponent=" + mV.getExponent();
								_str += "\n      "
										+ resources.getString("ext.etsi.qcs.value");
							} else if (obj instanceof ASN1Integer) {
								_str += resources.getString("ext.etsi.qcs.QcRetentionPeriod")
										+ ":";
								_str += "\n      "
										+ resources.getString("ext.etsi.qcs.period")
										+ "=" + ((ASN1Integer) obj).getBigInteger();
							} else if (obj instanceof SemanticsInformation) {
								_str += resources.getString("ext.qcStatements.SemanticsInfo")
										+ ":";
								SemanticsInformation si = (SemanticsInformation) obj;
								if (si.getSemanticsIdentifier() != null) {
									_str += "\n      "
											+ resources.getString("ext.qcStatements.SemanticsId")
											+ "=" + si.getSemanticsIdentifier().toString();
								}
								com.ixvolix.asn1.x509.GeneralName[] gns = si.getNameRegistrationAuthorities();
								if (gns != null && gns.length > 0) {
									_str += "\n      "
											+ resources.getString("ext.qcStatements.nameRegistrationAuthorities")
											+ ":";
									for (int u = 0; u < gns.length; u++) {
										_str += "\n        [" + (u + 1) + "] "
												+ gns[u].toString();
									}
								}
							}
						} else {
							String str = qC.getStatementId().toString();
							if (str.equals("0.4.0.1862.1.1")) {
								_str += resources
										.getString("ext.etsi.qcs.QcCompliance");
							} else if (str.equals("0.4.0.1862.1.4")) {
								_str += resources
										.getString("ext.etsi.qcs.QcSSCD");
							} else if (str.equals("1.2.804.2.1.1.1.2.1")) {
								_str += resources
										.getString("ext.qcStatements.UA");
							} else {
								_str += "OID=" + str;
							}
						}
					}
				} catch (Exception ex) {
					// Any failure replaces the partial text with hex of the whole extension value.
					_str = resources.getString("ext.qcStatements") + ":" + "\n    "
							+ Hex.encodeWithSpace(val);
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Certificate Application Policies =========================
			OID = "1.3.6.1.4.1.311.21.10";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.applicationCertPolicies"));
				_str = resources.getString("ext.applicationCertPolicies") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Each element is a SEQUENCE whose first item is a purpose OID. It is named
					// through the same ExtendedKeyUsage map and "eku." keys as the extended key
					// usage row, with the dotted OID as the fallback.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						for (int i = 0; i < seq.length; i++) {
							dis = new DerInputStream(seq[i].toByteArray());
							DerValue[] seq1 = dis.getSequence(0);
							ObjectIdentifier oI = seq1[0].getOID();
							if (oI != null) {
								try {
									_str += "\n    "
											+ resources
													.getString("eku."
															+ (String) ExtendedKeyUsage.map
																	.get(oI));
								} catch (Exception e) {
									_str += "\n    " + oI;
								}
							}
						}
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Certificate Template =========================
			OID = "1.3.6.1.4.1.311.21.7";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.szOID_CERTIFICATE_TEMPLATE"));
				_str = resources.getString("ext.szOID_CERTIFICATE_TEMPLATE")
						+ ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					DerInputStream dis = new DerInputStream(asn1Octet
							.getByteArray());
					// Shows the template OID and, when present, the major and minor version
					// integers that follow it.
					DerValue[] seq = dis.getSequence(0);
					if (seq != null) {
						ObjectIdentifier oI = seq[0].getOID();
						if (oI != null) {
							_str += "\n    OID=" + oI.toString();
						}
						if (seq.length > 1) {
							_str += "\n    "
									+ resources.getString("ext.MajorVersion")
									+ " = " + seq[1].getInteger();
						}
						if (seq.length > 2) {
							_str += "\n    "
									+ resources.getString("ext.MinorVersion")
									+ " = " + seq[2].getInteger();
						}
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= SMIMECapabilities =========================
			OID = "1.2.840.113549.1.9.15";
			val = cert.getExtensionValue(OID);
			if (val != null) {
				fieldNames.add(resources.getString("ext.smime.SMIMECapabilities"));
				_str = resources.getString("ext.smime.SMIMECapabilities") + ":";
				try {
					ASN1OctetString asn1Octet = new ASN1OctetString();
					ASN1Tools.derDecode(val, asn1Octet);
					val = asn1Octet.getByteArray();
					// Capabilities are numbered from 0, unlike the 1-based lists above. Nine
					// algorithm OIDs are shown by cipher name, and any other appears as a dotted
					// OID.
					SMIMECapabilities smCs = new SMIMECapabilities(val);
					if (smCs != null) {
						for (int i = 0; i < smCs.size(); i++) {
							_str += "\n  [" + i + "] ";
							SMIMECapability sMC = (SMIMECapability) smCs.get(i);
							String oid = sMC.getCapabilityID().toString();
							_str += resources.getString("ext.smime.capability")
									+ "=";
							if (oid.equals("1.2.840.113549.3.2")) {
								_str += "RC2-CBC";
							} else if (oid.equals("1.2.840.113549.3.4")) {
								_str += "RC4";
							} else if (oid.equals("1.3.14.3.2.7")) {
								_str += "DES-CBC";
							} else if (oid.equals("1.2.840.113549.3.7")) {
								_str += "DES-EDE3-CBC";
							} else if (oid.equals("2.16.840.1.101.3.4.1.2")) {
								_str += "AES-128-CBC";
							} else if (oid.equals("2.16.840.1.101.3.4.1.22")) {
								_str += "AES-192-CBC";
							} else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
								_str += "AES-256-CBC";
							} else if (oid
									.equals("1.2.804.2.1.1.1.1.1.1.2")) {
								_str += "GOST28147-89-OFB";
							} else if (oid
									.equals("1.2.804.2.1.1.1.1.1.1.3")) {
								_str += "GOST28147-89-CFB";
							} else {
								_str += oid;
							}
							// Parameters, when present, print as " (int)" followed by the number
							// if the inner type is an ASN1Integer, for example " (int)128". Any
							// other parameter prints as hex of its DER encoding.
							ASN1OpenType par = (ASN1OpenType) sMC
									.getParameters();
							if (par != null) {
								_str += "\n       "
										+ resources.getString("ext.smime.parameters")
										+ "=";
								if (par.getInnerType() instanceof ASN1Integer) {
									_str += " (int)"
											+ ((ASN1Integer) par.getInnerType())
													.getBigInteger();
								} else {
									_str += Hex.encodeWithSpace(ASN1Tools
											.derEncode(par));
								}
							}
						}
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}
				fieldValues.add(_str);
				if (_critica.contains(OID)) {
					_str += criticalMark;
					_critica.remove(OID);
				} else if (_noncritica.contains(OID)) {
					_str += noncriticalMark;
					_noncritica.remove(OID);
				}
				fieldValuesExtend.add(_str);
				ii++;
			}
			// ================= Critical UNKNOWN =========================
			try {
				// Whatever critical OIDs remain were not handled above. Each gets a row named by
				// its dotted OID, with the inner extension bytes in hex. The marker here follows a
				// single line break instead of two.
				if (!_critica.isEmpty()) {
					Iterator it = _critica.iterator();
					while (it.hasNext()) {
						OID = (String) it.next();
						val = cert.getExtensionValue(OID);
						if (val != null) {
							fieldNames.add(OID);
							_str = resources.getString("ext.unknown") + ":"
									+ "\n  OID=" + OID;
							try {
								ASN1OctetString asn1Octet = new ASN1OctetString();
								ASN1Tools.derDecode(val, asn1Octet);
								_str += "\n  "
										+ resources.getString("ext.value")
										+ "="
										+ Hex.encodeWithSpace(asn1Octet.getByteArray());
							} catch (Exception ex) {
								System.out.println(ex.toString());
							}
							fieldValues.add(_str);
							_str += "\n** "
									+ resources.getString("ext.critical");
							fieldValuesExtend.add(_str);
							ii++;
						}
					}
				}
			} catch (Exception e) {
			}
			// ================= Non Critical UNKNOWN =========================
			try {
				// Lists the remaining non-critical OIDs the same way.
				if (!_noncritica.isEmpty()) {
					Iterator it = _noncritica.iterator();
					while (it.hasNext()) {
						OID = (String) it.next();
						val = cert.getExtensionValue(OID);
						if (val != null) {
							fieldNames.add(OID);
							_str = resources.getString("ext.unknown") + ":"
									+ "\n  OID=" + OID;
							try {
								ASN1OctetString asn1Octet = new ASN1OctetString();
								ASN1Tools.derDecode(val, asn1Octet);
								_str += "\n  "
										+ resources.getString("ext.value")
										+ "="
										+ Hex.encodeWithSpace(asn1Octet.getByteArray());
							} catch (Exception ex) {
								System.out.println(ex.toString());
							}
							fieldValues.add(_str);
							_str += "\n** "
									+ resources.getString("ext.nonCritical");
							fieldValuesExtend.add(_str);
							ii++;
						}
					}
				}
			} catch (Exception e) {
			}
		} catch (Exception ex) {
			// A failure not caught inside a section stops adding rows. The table is still built
			// from the rows collected so far.
			System.out.println(ex.toString());
		}
		// Заполним таблицу структуры
		int l = fieldNames.size();
		// Each table row pairs a name with its short value, and the detail pane reads
		// fieldValuesExtend separately by the same index.
		certStructure = new String[l][2];
		for (int i = 0; i < l; i++) {
			certStructure[i][0] = fieldNames.elementAt(i);
			certStructure[i][1] = fieldValues.elementAt(i);
		}
		jTableStructure.setModel(new DefaultTableModel(certStructure,
				tableTitles));
		// The first row, the version, is selected and its detail text shown, so the pane is filled
		// without a click.
		jTableStructure.setRowSelectionInterval(0, 0);
		jTextPaneDetail.setText(fieldValuesExtend.get(0));
		jTableStructure.repaint();
		repaint();
	}

	/*
	 * ================================================================== Private methods
	 * ===================================================================
	 */
	private String parseAltName(final Collection hm_names) {
		// Turns the collection from getSubjectAlternativeNames or getIssuerAlternativeNames into
		// text. Each entry is a two-item list of a general-name type number and its value. Entries
		// are joined by a comma and a line break, and each starts with its "gname.<type>" label.
		// Types 0 and 5 arrive as DER bytes and are decoded here; all other types are printed with
		// toString. A failure ends the loop and returns what was built.
		String result = "";
		try {
			if (hm_names != null && hm_names.size() > 0) {
				List str = null;
				Iterator it = hm_names.iterator();
				while (it.hasNext()) {
					str = (List) it.next();
					int type = ((Integer) str.get(0)).intValue();
					Object o = str.get(1);
					if (!result.equals("")) {
						result += ", \n";
					}
					result += resources.getString("gname." + type) + ": ";
					switch (type) {
					case 1: // rfc822Name
						result += o.toString();
						break;
					case 5: // ediPartyName
						// The EDI party name prints its assigner and party names on separate
						// indented lines.
						EDIPartyName edi = new EDIPartyName(new DerValue((byte[]) o));
						result += "\n    "
								+ resources.getString("gname.edi.assignerName")
								+ "=" + edi.getAssignerName() + "\n    "
								+ resources.getString("gname.edi.partyName")
								+ "=" + edi.getPartyName();
						break;
					case 0: // otherName
						try {
							// The otherName value is wrapped in an explicit [0] tag, and two
							// getDerValue steps reach the inner string. BMP and UTF8 strings are
							// then read again as windows-1251 from their ISO-8859-1 bytes;
							// PrintableString is used as is, and other types leave the text empty.
							OtherName on = new OtherName(new DerValue((byte[]) o));
							String oid = on.getOID().toString();
							result += "\n    OID=" + oid + "\n    ";
							byte[] obyte = on.getNameValue();
							DerValue oder = new DerValue(obyte);
							String ss = "";
							if (oder.isContextSpecific((byte) 0)) {
								try {
									oder = oder.getData().getDerValue().data.getDerValue();
									if (oder.tag == DerValue.tag_BMPString) {
										ss = oder.getBMPString().trim();
										ss = new String(ss.getBytes("ISO-8859-1"), "windows-1251");
									} else if (oder.tag == DerValue.tag_UTF8String) {
										ss = oder.getUTF8String().trim();
										ss = new String(ss.getBytes("ISO-8859-1"), "windows-1251");
									} else if (oder.tag == DerValue.tag_PrintableString) {
										ss = oder.getPrintableString().trim();
									}
								} catch (Exception ex) {
									ss = "";
								}
							}
							// The first four OIDs select labels and keep any decoded text. For the
							// fifth, the value is always shown as hex of the inner bytes. Any
							// other OID gets the "gname.upn.name" label and falls back to hex only
							// when no text was decoded.
							if (oid.equals("1.3.6.1.4.1.311.20.2.3")) {
								result += resources.getString("gname.upn.principalName");
							} else if (oid.equals("1.2.840.113554.1.2.2.1")) {
								result += resources.getString("gname.gss.principalName");
							} else if (oid.equals("1.2.840.113554.1.2.1.4")) {
								result += resources.getString("gname.gss.serviceName");
							} else if (oid.equals("1.2.840.113554.1.2.1.1")) {
								result += resources.getString("gname.gss.userName");
							} else if (oid.equals("1.3.6.1.5.2.2")) {
								result += resources.getString("gname.krb5.principalName");
								ss = Hex.encodeWithSpace(oder.getDataBytes());
							} else {
								result += resources.getString("gname.upn.name");
								if (ss.equals("")) {
									ss = Hex.encodeWithSpace(oder.getDataBytes());
								}
							}
							// A failed otherName drops only its value and keeps the label already
							// appended.
							result += "=" + ss;
						} catch (Exception ex) {
						}
						break;
					default:
						result += o.toString();
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns the localized names of the set key-usage bits separated by line breaks, so bits 0
	 * and 5 give the usages.0 and usages.5 texts on two lines. Without a key-usage extension it
	 * returns the "usages.all" text instead of an empty string.
	 */
	private String getKeyUsages(final X509Certificate cert) {
		String res = "";
		boolean[] keyUsages2 = cert.getKeyUsage();
		if (keyUsages2 != null) {
			for (int i = 0; i < keyUsages2.length; i++) {
				if (keyUsages2[i]) {
					if (!res.equals("")) {
						res += "\n";
					}
					res += resources.getString("usages." + i);
				}
			}
		} else {
			res = resources.getString("usages.all");
		}
		return res;
	}

	/**
	 * Returns the name unchanged except for a few listed OID strings that map to DSTU 4145-2002 or
	 * GOST 34.310-95 display names; null gives an empty string. The public-key row then searches
	 * these names for substrings such as "DSTU" and "GOST" to pick its size calculation.
	 */
	private String getAlgName(final String oid_alg) {
		String _algName = "";
		if (oid_alg != null) {
			_algName = oid_alg;
			if (_algName.equals("1.2.804.2.1.1.1.1.3.1.1")) {
				_algName = "DSTU 4145-2002 PB";
			} else if (_algName.equals("1.2.804.2.1.1.1.1.3.1.2.1.1")) {
				_algName = "DSTU 4145-2002 PB-STD";
			} else if (_algName.equals("1.2.804.2.1.1.1.1.3.1.2")) {
				_algName = "DSTU 4145-2002 ONB";
			} else if (_algName.equals("1.2.804.2.1.1.1.1.3.1.2.1.1")) {
				_algName = "DSTU 4145-2002 ONB-STD";
			} else if (_algName.equals("1.2.804.2.1.1.1.1.3.2")) {
				_algName = "GOST 34.310-95";
			}
		}
		return _algName;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		// Builds the two-tab form. The first tab holds the summary panel and the user-notice
		// button; the second holds the structure table above the detail pane. The verify and OK
		// buttons sit below the tabs, and all placement is done with GroupLayout.
		javax.swing.JTabbedPane jTabbedPane1 = new javax.swing.JTabbedPane();
		javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
		buttonUserNotice = new javax.swing.JButton();
		javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
		javax.swing.JSeparator jSeparator1 = new javax.swing.JSeparator();
		javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
		javax.swing.JLabel jLabelPurpose = new javax.swing.JLabel();
		javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
		jListKeyUsage = new javax.swing.JList();
		javax.swing.JLabel jLabelSubject = new javax.swing.JLabel();
		javax.swing.JLabel jLabelIssuer = new javax.swing.JLabel();
		javax.swing.JLabel jLabelValidFrom = new javax.swing.JLabel();
		jTextFieldValidFrom = new javax.swing.JTextField();
		jTextFieldSubject = new javax.swing.JTextField();
		jTextFieldIssuer = new javax.swing.JTextField();
		javax.swing.JLabel jLabelValidTo = new javax.swing.JLabel();
		jTextFieldValidTo = new javax.swing.JTextField();
		jTextFieldKeys = new javax.swing.JTextField();
		javax.swing.JLabel jLabelKeys = new javax.swing.JLabel();
		javax.swing.JSeparator jSeparator2 = new javax.swing.JSeparator();
		javax.swing.JPanel jPanel3 = new javax.swing.JPanel();
		javax.swing.JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
		jTableStructure = new javax.swing.JTable();
		javax.swing.JScrollPane jScrollPane3 = new javax.swing.JScrollPane();
		jTextPaneDetail = new javax.swing.JTextPane();
		javax.swing.JButton buttonOK = new javax.swing.JButton();
		jButtonVerify = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// A local bundle with the same base name shadows the field, and both are read with the
		// same keys.
		java.util.ResourceBundle resources = java.util.ResourceBundle
				.getBundle("com/ixvolix/api/tools/cert/resources/CertViewDialog");
		setTitle(resources.getString("form.title"));
		setLocationByPlatform(true);

		jTabbedPane1.setMinimumSize(new java.awt.Dimension(0, 0));
		jTabbedPane1.setName("jTabbedPane1"); // NOI18N

		jPanel1.setMinimumSize(new java.awt.Dimension(0, 0));
		jPanel1.setName("jPanel1"); // NOI18N
		jPanel1.setPreferredSize(new java.awt.Dimension(0, 0));

		// Buttons get their behaviour from the application framework's action map for this class,
		// where each key is the name of an @Action method: "qualifierStatementView", "closeWindow"
		// and "actionVerifyCertificate". Renaming one of those methods without changing its key
		// here leaves the button with no action.
		javax.swing.ActionMap actionMap = org.jdesktop.application.Application
				.getInstance().getContext()
				.getActionMap(CertViewDialog.class, this);
		buttonUserNotice.setAction(actionMap.get("qualifierStatementView")); // NOI18N
		// The text is set after setAction, so the localized label replaces whatever the action
		// supplied.
		buttonUserNotice.setText(resources.getString("button.userNotice"));
		buttonUserNotice.setToolTipText(resources
				.getString("button.userNotice.tip"));
		buttonUserNotice.setName("buttonUserNotice"); // NOI18N

		jPanel2.setBackground(new java.awt.Color(255, 255, 255));
		jPanel2.setMinimumSize(new java.awt.Dimension(0, 0));
		jPanel2.setName("jPanel2"); // NOI18N
		jPanel2.setPreferredSize(new java.awt.Dimension(0, 0));

		jSeparator1.setName("jSeparator1"); // NOI18N
		jSeparator1.setRequestFocusEnabled(false);
		jSeparator1.setVerifyInputWhenFocusTarget(false);

		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/ixvolix/api/tools/cert/resources/cert.png"))); // NOI18N
		jLabel1.setText(resources.getString("cert.label"));
		jLabel1.setName("jLabel1"); // NOI18N

		jLabelPurpose.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelPurpose.setText(resources.getString("common.purpose"));
		jLabelPurpose.setName("jLabelPurpose"); // NOI18N

		jScrollPane1.setBorder(null);
		jScrollPane1.setName("jScrollPane1"); // NOI18N

		// Binds the placeholder model created in the constructor, which is why the constructor
		// builds that model before calling this method.
		jListKeyUsage.setModel(keyUsagesListModel);
		jListKeyUsage.setMaximumSize(new java.awt.Dimension(35567, 35567));
		jListKeyUsage.setName("jListKeyUsage"); // NOI18N
		jListKeyUsage.setVerifyInputWhenFocusTarget(false);
		jScrollPane1.setViewportView(jListKeyUsage);

		jLabelSubject.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelSubject.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabelSubject.setText(resources.getString("common.subject"));
		jLabelSubject.setName("jLabelSubject"); // NOI18N

		jLabelIssuer.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelIssuer.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabelIssuer.setText(resources.getString("common.issuer"));
		jLabelIssuer.setName("jLabelIssuer"); // NOI18N

		jLabelValidFrom.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelValidFrom.setText(resources.getString("common.from"));
		jLabelValidFrom.setName("jLabelValidFrom"); // NOI18N

		jTextFieldValidFrom.setBackground(new java.awt.Color(255, 255, 255));
		jTextFieldValidFrom.setEditable(false);
		jTextFieldValidFrom.setBorder(null);
		jTextFieldValidFrom.setMaximumSize(new java.awt.Dimension(35567, 35567));
		jTextFieldValidFrom.setName("jTextFieldValidFrom"); // NOI18N

		jTextFieldSubject.setBackground(new java.awt.Color(255, 255, 255));
		jTextFieldSubject.setEditable(false);
		jTextFieldSubject.setBorder(null);
		jTextFieldSubject.setMaximumSize(new java.awt.Dimension(35567, 35567));
		jTextFieldSubject.setMinimumSize(new java.awt.Dimension(0, 0));
		jTextFieldSubject.setName("jTextFieldSubject"); // NOI18N

		jTextFieldIssuer.setBackground(new java.awt.Color(255, 255, 255));
		jTextFieldIssuer.setEditable(false);
		jTextFieldIssuer.setBorder(null);
		jTextFieldIssuer.setMinimumSize(new java.awt.Dimension(0, 0));
		jTextFieldIssuer.setName("jTextFieldIssuer"); // NOI18N

		jLabelValidTo.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabelValidTo.setText(resources.getString("common.to"));
		jLabelValidTo.setMaximumSize(new java.awt.Dimension(20, 20));
		jLabelValidTo.setName("jLabelValidTo"); // NOI18N

		jTextFieldValidTo.setBorder(null);
		jTextFieldValidTo.setMaximumSize(new java.awt.Dimension(35567, 35567));
		jTextFieldValidTo.setMinimumSize(new java.awt.Dimension(0, 0));
		jTextFieldValidTo.setName("jTextFieldValidTo"); // NOI18N

		jTextFieldKeys.setBackground(new java.awt.Color(255, 255, 255));
		jTextFieldKeys.setEditable(false);
		jTextFieldKeys.setBorder(null);
		jTextFieldKeys.setName("jTextFieldKeys"); // NOI18N

		jLabelKeys.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabelKeys.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/ixvolix/api/tools/cert/resources/keys.png"))); // NOI18N
		jLabelKeys.setName("jLabelKeys"); // NOI18N

		jSeparator2.setName("jSeparator2"); // NOI18N

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(
				jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel2Layout
																		.createSequentialGroup()
																		.addGap(20,
																				20,
																				20)
																		.addComponent(
																				jScrollPane1,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				351,
																				Short.MAX_VALUE))
														.addGroup(
																jPanel2Layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addGroup(
																				jPanel2Layout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(
																								jSeparator1,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								336,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jSeparator2,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								336,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel1)
																						.addComponent(
																								jLabelPurpose)
																						.addGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING,
																								jPanel2Layout
																										.createSequentialGroup()
																										.addGroup(
																												jPanel2Layout
																														.createParallelGroup(
																																javax.swing.GroupLayout.Alignment.LEADING)
																														.addComponent(
																																jLabelKeys)
																														.addComponent(
																																jLabelSubject)
																														.addComponent(
																																jLabelIssuer)
																														.addComponent(
																																jLabelValidFrom))
																										.addGap(18,
																												18,
																												18)
																										.addGroup(
																												jPanel2Layout
																														.createParallelGroup(
																																javax.swing.GroupLayout.Alignment.LEADING)
																														.addGroup(
																																jPanel2Layout
																																		.createSequentialGroup()
																																		.addComponent(
																																				jTextFieldValidFrom,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE)
																																		.addPreferredGap(
																																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(
																																				jLabelValidTo,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE)
																																		.addPreferredGap(
																																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																		.addComponent(
																																				jTextFieldValidTo,
																																				javax.swing.GroupLayout.PREFERRED_SIZE,
																																				javax.swing.GroupLayout.DEFAULT_SIZE,
																																				javax.swing.GroupLayout.PREFERRED_SIZE))
																														.addComponent(
																																jTextFieldSubject,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																245,
																																Short.MAX_VALUE)
																														.addComponent(
																																jTextFieldIssuer,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																245,
																																Short.MAX_VALUE)
																														.addComponent(
																																jTextFieldKeys,
																																javax.swing.GroupLayout.DEFAULT_SIZE,
																																245,
																																Short.MAX_VALUE))
																										.addGap(26,
																												26,
																												26)))))
										.addContainerGap()));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabel1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												jSeparator1,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												2,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabelPurpose)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												jScrollPane1,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												67, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(
												jSeparator2,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												2,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jLabelSubject)
														.addComponent(
																jTextFieldSubject,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jLabelIssuer)
														.addComponent(
																jTextFieldIssuer,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jLabelValidFrom)
														.addComponent(
																jTextFieldValidFrom,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jLabelValidTo,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jTextFieldValidTo,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																jLabelKeys)
														.addComponent(
																jTextFieldKeys,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(30, 30, 30)));

		jLabelPurpose.getAccessibleContext().setAccessibleName(
				"jLabelPurpose"); // NOI18N
		jLabelValidFrom.getAccessibleContext().setAccessibleName(
				"jLabelValidFrom"); // NOI18N

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				jPanel2,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				381,
																				Short.MAX_VALUE)
																		.addContainerGap())
														.addGroup(
																javax.swing.GroupLayout.Alignment.TRAILING,
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				buttonUserNotice)
																		.addGap(22,
																				22,
																				22)))));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												jPanel2,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												283, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(buttonUserNotice)
										.addGap(8, 8, 8)));

		jTabbedPane1.addTab(resources.getString("tab1"), jPanel1);

		jPanel3.setName("jPanel3"); // NOI18N

		jScrollPane2.setName("jScrollPane2"); // NOI18N

		// The initial table shows emptyStruture's four blank rows under the localized headings.
		jTableStructure.setModel(new javax.swing.table.DefaultTableModel(
				certStructure, tableTitles));
		jTableStructure.setName("jTableStructure"); // NOI18N
		jScrollPane2.setViewportView(jTableStructure);

		jScrollPane3.setName("jScrollPane3"); // NOI18N

		jTextPaneDetail.setBorder(javax.swing.BorderFactory
				.createEtchedBorder());
		jTextPaneDetail.setAlignmentX(1.0F);
		jTextPaneDetail.setAlignmentY(1.0F);
		jTextPaneDetail.setName("jTextPaneDetail"); // NOI18N
		jScrollPane3.setViewportView(jTextPaneDetail);

		javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(
				jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout
				.setHorizontalGroup(jPanel3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel3Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(
																jScrollPane3,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																381,
																Short.MAX_VALUE)
														.addComponent(
																jScrollPane2,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																381,
																Short.MAX_VALUE))
										.addContainerGap()));
		jPanel3Layout
				.setVerticalGroup(jPanel3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								jPanel3Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(
												jScrollPane2,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												198, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												jScrollPane3,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												110,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));

		jTabbedPane1.addTab(resources.getString("tab2"), jPanel3);

		buttonOK.setAction(actionMap.get("closeWindow")); // NOI18N
		buttonOK.setText(resources.getString("button.OK"));
		buttonOK.setToolTipText(resources.getString("button.OK.tip"));
		buttonOK.setName("buttonOK"); // NOI18N
		buttonOK.setMinimumSize(new java.awt.Dimension(60, 23));

		// The verify button is bound here and may later be disabled through the four-argument
		// setCertificate.
		jButtonVerify.setAction(actionMap.get("actionVerifyCertificate")); // NOI18N
		jButtonVerify.setText(resources.getString("button.verify"));
		jButtonVerify.setName("jButtonVerify"); // NOI18N
		jButtonVerify.setToolTipText(resources.getString("button.verify.tip"));
		jButtonVerify.setMinimumSize(new java.awt.Dimension(120, 23));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.TRAILING)
										.addGroup(
												javax.swing.GroupLayout.Alignment.LEADING,
												layout.createSequentialGroup()
														.addComponent(
																jButtonVerify)
														.addPreferredGap(
																javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																251,
																Short.MAX_VALUE)
														.addComponent(buttonOK,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																60,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addComponent(jTabbedPane1,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												406, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.addComponent(jTabbedPane1,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								359, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(jButtonVerify)
										.addComponent(buttonOK))
						.addContainerGap()));

		pack();
	}// GEN-END:initComponents

	/**
	 * Close window.
	 */
	@Action
	public void closeWindow() {
		// Closes this dialog only. The qualifier dialog created in the constructor is left as it
		// is.
		dispose();
		setVisible(false);
	}

	/**
	 * Qualifier statement view.
	 */
	@Action
	public void qualifierStatementView() {
		// Opens the notice dialog when a user-notice text was stored; otherwise it delegates to
		// the dialog's actionViewDetails.
		if (qualifierStatementView.isTextQStatement()) {
			qualifierStatementView.setVisible(true);
		} else {
			qualifierStatementView.actionViewDetails();
		}
	}

	/**
	 * Action verify certificate.
	 */
	@Action
	public void actionVerifyCertificate() {
		// Builds one message covering the signature and revocation checks for the shown
		// certificate and, step by step, for its issuers.
		String message = resources.getString("button.verify.tip") + ". "
				+ resources.getString("result") + "\n\n";
		// Subject certificate
		Principal pS = x509cert.getSubjectDN();
		message += resources.getString("f.subject") + ": "
				+ CertDialog.getPrincipalName(pS) + "\n";
		String msgVS = "";
		String msgVC = "";
		// errSign and errCRL start true and turn false on the first failure; true prints OK. count
		// limits the walk to MAX_COUNT passes.
		int count = 0;
		boolean errSign = true;
		boolean errCRL = true;
		X509Certificate cert = x509cert;
		try {
			final int MAX_COUNT = 7;
			// Each pass checks revocation of cert with verifyCRL, then verifies its signature with
			// verifySign, which returns the issuer certificate to check next, or null after a
			// self-signed one. For a chain of leaf, intermediate and root, the passes return the
			// intermediate, then the root, then null, so three passes run. A walk still going
			// after seven passes ends without an error.
			while (count < MAX_COUNT) {
				try {
					// verifyCRL returns -1 on a problem and 0 otherwise, and its messages
					// accumulate across passes. An exception from it marks the CRL check failed,
					// but the walk continues.
					if (verifyCRL(cert) != 0) {
						errCRL = false;
					}
					if (!crlVerifyResult.equals("")) {
						msgVC += crlVerifyResult;
					}
				} catch (Exception ex) {
					msgVC += ex.getMessage();
					errCRL = false;
				}
				// verifySign throws when no issuer is found or the signature does not verify. That
				// exception leaves the loop for the outer catch, which records the message and
				// marks the signature check failed.
				cert = verifySign(cert);
				if (!signVerifyResult.equals("")) {
					msgVS += signVerifyResult + "\n";
				}
				if (cert == null) {
					break;
				}
				count++;
			}
		} catch (Exception e) {
			// Keeps any partial text from the failing call, such as a verify exception message,
			// before the thrown message.
			if (!signVerifyResult.equals("")) {
				msgVS += signVerifyResult;
			}
			msgVS += e.getMessage();
			errSign = false;
		}
		message += "\n";
		message += resources.getString("f.sign") + ": ";
		if (errSign) {
			message += "OK";
		} else {
			message += resources.getString("error");
		}
		if (!msgVS.equals("")) {
			message += "\n" + msgVS;
		}
		message += "\n";
		message += resources.getString("checkCRL");
		message += "\n";
		message += resources.getString("f.CRL") + ": ";
		if (errCRL) {
			message += "OK";
		} else {
			message += resources.getString("error");
		}
		if (!msgVC.equals("")) {
			message += "\n" + msgVC;
		}
		message += "\n\n";
		JOptionPane.showMessageDialog(null, message, resources
				.getString("window.info"), JOptionPane.INFORMATION_MESSAGE);
	}

	private X509Certificate verifySign(final X509Certificate thisCert)
			throws Exception {
		// queerFlag records whether an issuer with a matching subject was found, and verifyFlag
		// whether that issuer's key verified the signature.
		boolean queerFlag = false;
		boolean verifyFlag = false;
		boolean resultFlag = false;
		signVerifyResult = "";

		// Issuer certificate
		Principal pI = thisCert.getIssuerDN();
		// Subject certificate
		Principal pS = thisCert.getSubjectDN();
		String errStr = resources.getString("checked") + " "
				+ CertDialog.getPrincipalName(pS);
		String failStr = resources.getString("f.sign") + ": "
				+ resources.getString("error") + " "
				+ CertDialog.getPrincipalName(pS) + "\n";
		// Алгоритм для проверки подписи
		String algorithm = thisCert.getSigAlgName();
		// The signature is checked over the TBSCertificate bytes, using the certificate's own
		// signature algorithm name and the AMB provider.
		byte[] encoded = thisCert.getTBSCertificate();
		// An issuer equal to the subject is treated as self-signed. The certificate's own key
		// verifies it; success stores the checked message and returns null to end the caller's
		// walk, and failure throws.
		boolean root = pI.equals(pS);
		Signature sig = Signature.getInstance(algorithm, "AMB");
		if (root) {
			sig.initVerify(thisCert.getPublicKey());
			sig.update(encoded);
			resultFlag = sig.verify(thisCert.getSignature());
			if (resultFlag) {
				signVerifyResult = errStr;
			} else {
				throw new Exception(failStr);
			}
			return null;
		}
		// Issuers are searched in CertDialog's root CA collection, then its sub-CA collection,
		// then its personal one, stopping at the first certificate whose subject equals this
		// issuer. Only that first match is tried; if its key fails, no other candidate with the
		// same subject is attempted. A verify exception is appended to the message and counts as a
		// failure.
		Iterator it = CertDialog.listCertsRootCA.values().iterator();
		X509Certificate cert = null;
		while (it.hasNext()) {
			cert = (X509Certificate) it.next();
			pS = cert.getSubjectDN();
			if (pI.equals(pS)) {
				queerFlag = true;
				try {
					sig.initVerify(cert.getPublicKey());
					sig.update(encoded);
					verifyFlag = sig.verify(thisCert.getSignature());
					if (verifyFlag) {
						signVerifyResult = errStr;
					}
				} catch (Exception ex) {
					verifyFlag = false;
					signVerifyResult += "\n" + ex.getMessage();
				}
				break;
			}
		}
		if (!queerFlag) {
			it = CertDialog.listCertsSubCA.values().iterator();
			verifyFlag = false;
			while (it.hasNext()) {
				cert = (X509Certificate) it.next();
				pS = cert.getSubjectDN();
				if (pI.equals(pS)) {
					queerFlag = true;
					try {
						sig.initVerify(cert.getPublicKey());
						sig.update(encoded);
						verifyFlag = sig.verify(thisCert.getSignature());
						if (verifyFlag) {
							signVerifyResult = errStr;
						}
					} catch (Exception ex) {
						verifyFlag = false;
						signVerifyResult += "\n" + ex.getMessage();
					}
					break;
				}
			}
		}
		if (!queerFlag) {
			it = CertDialog.listCertsPersonal.values().iterator();
			verifyFlag = false;
			while (it.hasNext()) {
				cert = (X509Certificate) it.next();
				pS = cert.getSubjectDN();
				if (pI.equals(pS)) {
					queerFlag = true;
					try {
						sig.initVerify(cert.getPublicKey());
						sig.update(encoded);
						verifyFlag = sig.verify(thisCert.getSignature());
						if (verifyFlag) {
							signVerifyResult = errStr;
						}
					} catch (Exception ex) {
						verifyFlag = false;
						signVerifyResult += "\n" + ex.getMessage();
					}
					break;
				}
			}
		}
		// No matching subject in any collection means the chain cannot be continued. The thrown
		// message names the issuer.
		if (!queerFlag) {
			String msg = resources.getString("f.issuer") + ": "
					+ CertDialog.getPrincipalName(pI) + "\n"
					+ resources.getString("error.onChain") + "\n";
			throw new Exception(msg);
		}
		if (!verifyFlag) {
			throw new Exception(failStr);
		}
		// Returns the issuer certificate so actionVerifyCertificate checks it next.
		return cert;
	}

	private int verifyCRL(X509Certificate thisCert) throws Exception {
		// Returns 0 when no problem is seen and -1 otherwise, and fills crlVerifyResult with the
		// details.
		crlVerifyResult = "";
		int resultFlag = 0;
		CertificateFactory cF = CertificateFactory.getInstance("X.509");
		// The CRLs for this certificate are loaded by CRLManager and read back as a collection.
		CRLManager crlManager = new CRLManager(cF);
		crlManager.loadCRL(thisCert);
		Collection crls = crlManager.getCRLCollection();
		// With no CRL available, a self-signed certificate passes, and any other certificate gets
		// the "error.CRL.noPoint" message.
		if (crls == null || crls.size() == 0) {
			if (thisCert.getIssuerDN().equals(thisCert.getSubjectDN())) {
				resultFlag = 0;
			} else {
				crlVerifyResult += resources.getString("error.CRL.noPoint") + "\n";
				resultFlag = -1;
			}
		} else if (crls.size() > 0) {
			Iterator it = crls.iterator();
			X509CRLImpl crl;
			// Only the first CRL in the collection is examined. Its issuer, number and thisUpdate
			// date are always reported. If it lists the certificate as revoked, the entry's
			// reason-code extension is decoded and appended when present, and the result becomes
			// -1.
			for (int j = 0; j < 1; j++) {
				crl = (X509CRLImpl) it.next();
				crlVerifyResult += resources.getString("f.issuer") + ": "
						+ CertDialog.getPrincipalName(crl.getIssuerDN())
						+ "\n   CRLNumber: " + crl.getCRLNumber()
						+ "\n   CRLDate: " + crl.getThisUpdate().toString()
						+ "\n";
				if (crl.isRevoked(thisCert)) {
					byte[] encoded = crl.getRevokedCertificate(thisCert)
							.getExtensionValue("2.5.29.21");
					resultFlag = -1;
					if (encoded != null) {
						crlVerifyResult += "\n   " + "ReasonCode: " + new ReasonCode(encoded).getCode();
					}
					break;
				}
			}
		}
		return resultFlag;
	}
}
