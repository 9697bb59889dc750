/*
 * Runs the login screen and the chain of requests that follows a successful login. Three paths
 * lead to the server's CheckLogin call: a token stored from an earlier session, a biometric prompt
 * that reuses the stored token copy, or an email and phone check that continues either to the
 * password screen or to a single sign-on web page whose result comes back through
 * onActivityResult. Each path ends in getLoginCallback, which stores the profile encrypted in the
 * "northrop" preferences. It then runs GetLanguages, GetTranslations,
 * GetServiceDefinitionFallback, GetServiceTimes and GetDynaMenuDefinition in that order before
 * loggedIn opens the next screen. These steps share the preferences, fields on App._instance and
 * the progress dialog, which a step shows before its requests and a failure or the final step
 * dismisses.
 */
package net.drarimex.northrop.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseLogin;
import net.drarimex.northrop.model.CallbackLanguages;
import net.drarimex.northrop.model.CallbackServiceTimes;
import net.drarimex.northrop.model.CallbackTranslations;
import net.drarimex.northrop.model.LangMap;
import net.drarimex.northrop.model.Language;
import net.drarimex.northrop.model.Login;
import net.drarimex.northrop.model.LoginTable;
import net.drarimex.northrop.model.MenuTable;
import net.drarimex.northrop.model.SSO;
import net.drarimex.northrop.model.SSOTable;
import net.drarimex.northrop.model.ServiceTime;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.model.Text;
import net.drarimex.northrop.model.ValidatePhoneEmail;
import net.drarimex.northrop.rest.ApiService;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.FingerprintHandler;
import net.drarimex.northrop.utils.Log;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for the email row, the phone row and the login button; onClick
 * tells them apart by view id.
 */
public class LoginActivity extends BaseLogin implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Page opened in WebViewActivity, with a toolbar, when the privacy text is tapped.
	 */
	private static final String PRIVACY_POLICY = "https://www.contactportal.example/privacy-policy.html";

	private CountryCodePicker mCountryCodePicker;
	private EditText et_email, et_phone;
	private Button btn_login;
	private Context mContext;
	/**
	 * Overwritten by a fresh network check before each error message, to choose between the
	 * network error and the generic error.
	 */
	private boolean isConnection;

	private SharedPreferences prefs;

	private ImageView biometric_login_iv;
	private Switch biometric_login_sw;

	private LinearLayout fingerprint_dialog_ll;
	private View shadow_fp_dialog_view;

	/**
	 * biometric_login mirrors the "fingerprint" preference set by the switch. reloadForLocation,
	 * when true, suppresses the automatic biometric login for one start only, because
	 * initBiometricLogin always resets it.
	 */
	private boolean biometric_login, reloadForLocation;

	private Cipher cipher;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private FingerprintManager.CryptoObject cryptoObject;
	private FingerprintHandler helper;

	private LinearLayout ll_login_email;
	private RelativeLayout rl_login_phone;

	/**
	 * Alias under which generateKey creates the AES key in the Android keystore and cipherInit
	 * reads it back.
	 */
	private static final String KEY_NAME = "pmi_key";

	private TextView tv_privacy;

	/**
	 * email and ssoToken come from the single sign-on result in onActivityResult. menu is taken
	 * from the login response and sent with the menu request.
	 */
	private String email, token, ssoToken, menu;

	/**
	 * Decrypted copy of the token that the login callback writes next to "token". A rejected login
	 * clears only "token", so this copy still allows a biometric login afterwards.
	 */
	private String token_copy;
	/**
	 * Replaced by a new signal on every biometric prompt.
	 */
	private CancellationSignal cancellationSignal;


	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Iconify.with(new FontAwesomeModule());

		mContext = this;

		prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

		// Read here, before initBiometricLogin, which decides on the automatic biometric login
		// from this value.
		token_copy = Utils.decrypt((prefs.getString("token_copy", "")));

		biometric_login = prefs.getBoolean("fingerprint", false);

		reloadForLocation = prefs.getBoolean("reloadForLocation", false);

		// The order matters: initComponents sets the switch from biometric_login read above, and
		// initPlatformParams fills the app version and OS fields that every login request below
		// sends.
		initComponents();
		initListeners();
		initPlatformParams();
		initData();

		// The keyguard manager is fetched on API 23 and later, where checkBiometricSupport reads it;
		// the FingerprintManager only on API 23 to 27, the range where doBiometricLogin uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

		}

		// Runs after both managers are fetched, because checkBiometricSupport dereferences them
		// when the automatic biometric path is taken.
		initBiometricLogin();
	}

	@Override
	protected void setSystemBarColor() {
		Utils.setSystemBarMode(this, false);
	}

	private void initComponents() {

		et_email = findViewById(R.id.email_et);
		et_phone = findViewById(R.id.phone_et);
		btn_login = findViewById(R.id.btn_login);
		mCountryCodePicker = findViewById(R.id.ccp);

		ll_login_email = findViewById(R.id.ll_login_email);
		rl_login_phone = findViewById(R.id.rl_login_phone);

		// With the Done action, the phone field's listener below runs validatePhoneEmail, the same
		// check the login button runs.
		et_phone.setImeOptions(EditorInfo.IME_ACTION_DONE);

		biometric_login_iv = findViewById(R.id.biometric_login_iv);
		biometric_login_sw = findViewById(R.id.biometric_login_sw);

		shadow_fp_dialog_view = findViewById(R.id.shadow_fp_dialog_view);
		fingerprint_dialog_ll = findViewById(R.id.fingerprint_dialog_ll);

		tv_privacy = findViewById(R.id.tv_privacy);

		biometric_login_sw.setChecked(biometric_login);

		et_email.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					et_phone.requestFocus(et_phone.getText().length());
					return true;
				}
				return false;
			}
		});

		et_phone.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard is hidden only when some view holds focus; validation runs
					// either way.
					if (getCurrentFocus() != null)
						Utils.hideKeyboard(mContext, v);
					validatePhoneEmail();
					return true;
				}
				return false;
			}
		});

		// A country change replaces whatever was typed with the R.string.phone_number text.
		mCountryCodePicker.setOnCountryChangeListener(() -> et_phone
			.setText(getResources().getString(R.string.phone_number)));

		// Stored session token; initLogin uses it to log in without the form.
		token = Utils.decrypt(prefs.getString("token", ""));

		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Links the phone field to the picker, so getFullNumber returns the selected country code
		// joined with the typed number.
		mCountryCodePicker.registerCarrierNumberEditText(et_phone);


		// Hides the biometric row when hasBiometricSupport finds no fingerprint, iris or face
		// hardware feature.
		if (!hasBiometricSupport())
			findViewById(R.id.rl_faceid).setVisibility(View.GONE);
	}

	private void initListeners() {

		// Starts at the root layout, so a touch on any non-text view hides the keyboard.
		setupKeyboard(findViewById(R.id.rl_login_activity));

		btn_login.setOnClickListener(this);
		ll_login_email.setOnClickListener(this);
		rl_login_phone.setOnClickListener(this);

		biometric_login_iv.setOnClickListener(v -> {
			SharedPreferences prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

			String token_copy = prefs.getString("token_copy", "");
			// Tests the stored, still encrypted value, so this only checks that a token copy
			// exists before starting the prompt.
			if (!token_copy.isEmpty()) {
				doBiometricLogin();
			} else {
				ToastCV.makeDarkAndShow(mContext, "An error has encountered. First you have to login and then activate FaceID/TouchID");
			}
		});

		biometric_login_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SharedPreferences prefs = mContext.getSharedPreferences("northrop", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("fingerprint", isChecked);
			// commit writes synchronously, so the next onCreate reads the new value.
			editor.commit();
		});

		tv_privacy.setOnClickListener(v -> {
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("link", PRIVACY_POLICY);
			intent.putExtra("toolbar", true);
			intent.putExtra("toolbar_title", "Privacy Policy");
			startActivity(intent);
		});
	}

	private void initData() {
		// The stored number has no "+", because the login callback strips it before saving.
		String phone = Utils.decrypt(prefs.getString("phoneNumber", ""));
		String countryCodeDefault = getResources().getConfiguration().locale.getCountry();
		String countryCode = Utils.decrypt(prefs.getString("countryCode", ""));
		et_email.setText(Utils.decrypt(prefs.getString("email", "")));

		if (phone.isEmpty()) {

			// Without a stored number, the country saved by the last validatePhoneEmail wins over
			// the device locale's country.
			if (countryCode != null && !countryCode.isEmpty()) {
				mCountryCodePicker.setCountryForNameCode(countryCode);
			} else {
				mCountryCodePicker.setCountryForNameCode(countryCodeDefault);
			}
		} else {
			// setFullNumber lets the picker choose the country from the leading digits. The
			// substring then drops as many characters as the selected code has: for a stored
			// "447700900123" and code "44", the field shows "7700900123".
			mCountryCodePicker.setFullNumber(phone);

			String phone_without_countrycode = phone.substring(mCountryCodePicker.getSelectedCountryCode().length());
			et_phone.setText(phone_without_countrycode);
		}
		// With the email already filled in, the cursor starts in the phone field.
		if (!et_email.getText().toString().isEmpty()) {
			et_phone.requestFocus();
		}
	}

	private void initPlatformParams() {
		// These App fields are sent with every login request in this class; when the package
		// lookup fails, the version becomes empty rather than null.
		App._instance.R_MOBILE_OS = "ANDROID";

		App._instance.R_MOBILE_OS_V = Build.VERSION.RELEASE;

		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			App._instance.R_MOBILE_APP_V = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			App._instance.R_MOBILE_APP_V = "";
		}
	}

	private void initBiometricLogin() {
		// The automatic biometric login needs three things: no pending location reload, the switch
		// on and a non-empty token copy. Otherwise a silent token login is tried.
		if (!reloadForLocation && biometric_login && token_copy != null && !token_copy.isEmpty())
			doBiometricLogin();
		else
			initLogin();

		// Reset on every start, so a location reload skips the biometric prompt only once.
		prefs.edit().putBoolean("reloadForLocation", false).commit();
	}

	private void initLogin() {
		// Without a stored token nothing is sent and the form stays up. The password argument is
		// sent empty because the token stands in for it.
		if (token != null && !token.isEmpty()) {
			String email = Utils.decrypt(prefs.getString("email", ""));
			String phoneNumber = Utils.decrypt(prefs.getString("phoneNumber", ""));
			progress.show();
			RestClient restClient = new RestClient();

			restClient.getApiService().checkLoginWithToken("CheckLogin", email, "", token, App._instance.R_MOBILE_APP_V,
				App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, App._instance.company,
				getLoginCallback(phoneNumber));
		}
	}

	private void doBiometricLogin() {
		// API 28 and later use the system BiometricPrompt. API 23 to 27 use FingerprintManager
		// with a keystore-backed cipher and show the in-layout dialog. Below API 23 nothing
		// happens.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (checkBiometricSupport())
				authenticateUser();
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkBiometricSupport()) {
			// Creates the key again under the same alias on each attempt, before cipherInit loads
			// it.
			generateKey();

			// When cipherInit returns false, the fingerprint dialog is not shown and no
			// authentication starts.
			if (cipherInit()) {
				cryptoObject = new FingerprintManager.CryptoObject(cipher);
				// The handler receives this activity and runs the fingerprint authentication with
				// the cipher wrapped in the crypto object.
				helper = new FingerprintHandler(mContext, this);
				helper.startAuth(fingerprintManager, cryptoObject);

				fingerprint_dialog_ll.setVisibility(View.VISIBLE);
				shadow_fp_dialog_view.setVisibility(View.VISIBLE);
			}
		}
	}

	@RequiresApi(api = android.os.Build.VERSION_CODES.M)
	public boolean cipherInit() {
		try {
			// The algorithm, CBC mode and PKCS7 padding must match the parameters in generateKey,
			// or cipher.init rejects the key.
			cipher = Cipher.getInstance(
				KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException |
			NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			try {
				// keyStore is assigned only in generateKey, so this method depends on generateKey
				// running first; load(null) must precede getKey on the Android keystore.
				keyStore.load(null);
				SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
					null);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				return true;
			} catch (KeyPermanentlyInvalidatedException e) {
				return false;
			} catch (KeyStoreException
				| UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
				throw new RuntimeException("Failed to init Cipher", e);
			} catch (CertificateException e) {
				e.printStackTrace();
				return false;
			}
		else return false;
	}

	@RequiresApi(api = android.os.Build.VERSION_CODES.M)
	@TargetApi(Build.VERSION_CODES.M)
	protected void generateKey() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			keyGenerator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore");
		} catch (NoSuchAlgorithmException |
			NoSuchProviderException e) {
			throw new RuntimeException(
				"Failed to get KeyGenerator instance", e);
		}

		try {
			keyStore.load(null);


			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// The key serves encryption and decryption with CBC and PKCS7, and requires user
				// authentication, so the cipher becomes usable only through the fingerprint flow
				// that receives it in the crypto object.
				keyGenerator.init(new

					KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT |
						KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					// Require the user to authenticate with a fingerprint to authorize every use
					// of the key
					.setEncryptionPaddings(
						KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			}

			keyGenerator.generateKey();

		} catch (NoSuchAlgorithmException |
			InvalidAlgorithmParameterException
			| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	public void authenticateUser() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// This prompt is started without a crypto object, so the keystore key plays no part on
			// this path. The Cancel button's listener takes no action.
			final BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(this)
				.setTitle("Biometric Authentication")
				.setSubtitle("Authentication is required to continue")
				.setDescription("This app uses biometric authentication to protect your data.")
				.setNegativeButton("Cancel", this.getMainExecutor(), (dialogInterface, i) -> {

				}).build();

			// Start the authentication process.
			biometricPrompt.authenticate(getCancellationSignal(), getMainExecutor(), getAuthenticationCallback());
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Only success does anything; errors, help messages and failed attempts defer to the
			// base class and leave the login form in place.
			return new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					super.onAuthenticationError(errorCode, errString);
				}

				@Override
				public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
					super.onAuthenticationHelp(helpCode, helpString);
				}


				@Override
				public void onAuthenticationFailed() {
					super.onAuthenticationFailed();
				}

				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
					Toast.makeText(mContext, "Authentication Success", Toast.LENGTH_SHORT).show();

					progress.show();

					SharedPreferences prefs = getSharedPreferences("northrop", Context.MODE_PRIVATE);

					// Settings for the login
					RestClient restClient = new RestClient();
					// Uses the email and token copies, which survive a rejected login that clears
					// "token", together with the stored phone number.
					String email = Utils.decrypt(prefs.getString("email_copy", ""));
					String phone = Utils.decrypt(prefs.getString("phoneNumber", ""));
					String token = Utils.decrypt(prefs.getString("token_copy", ""));

					restClient.getApiService().checkLoginWithToken("CheckLogin", email, "", token, App._instance.R_MOBILE_APP_V,
						App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, App._instance.company, getLoginCallback(phone));

					super.onAuthenticationSucceeded(result);
				}
			};
		}

		return null;
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private CancellationSignal getCancellationSignal() {
		// The cancel listener is empty, so cancelling the prompt leaves the screen as it is.
		cancellationSignal = new CancellationSignal();
		cancellationSignal.setOnCancelListener(() -> {
		});
		return cancellationSignal;
	}

	public Boolean checkBiometricSupport() {
		// Below API 23 biometrics are never offered. Each failed check shows its own toast and
		// returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		// keyguardManager is set in onCreate from API 23 on; a device without a secure lock screen
		// cannot use biometrics.
		if (!keyguardManager.isKeyguardSecure()) {
			Toast.makeText(this, getString(R.string.lock_disabled), Toast.LENGTH_SHORT).show();
			return false;
		}

		// API 28 and later check the USE_BIOMETRIC permission. Earlier levels check
		// USE_FINGERPRINT and then require at least one enrolled fingerprint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED)) {
				Toast.makeText(this, getString(R.string.fingerprint_disabled), Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			if (!(ActivityCompat.checkSelfPermission(this,
				Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)) {
				// The user hasn't granted permission for fingerprint usage
				Toast.makeText(this, getString(R.string.fingerprint_disabled), Toast.LENGTH_LONG).show();
				return false;
			}

			if (!fingerprintManager.hasEnrolledFingerprints()) {
				// There are no fingerprints registered for this device
				Toast.makeText(this, getString(R.string.register_one_finger), Toast.LENGTH_LONG).show();
				return false;
			}
		}

		return true;
	}

	public void validatePhoneEmail() {
		final String username = et_email.getText().toString();
		String phoneNumber = mCountryCodePicker.getFullNumber();

		// The picker's country is saved before validation, so initData restores it even when the
		// input is rejected.
		prefs.edit().putString("countryCode", Utils.encrypt(mCountryCodePicker.getSelectedCountryNameCode())).apply();

		// Checks run in a fixed order: empty email, email format, then phone length. For example,
		// code "1" with typed "234" gives "1234", whose length of 4 is below 6, so it is rejected.
		if (username.contentEquals("")) {
			ToastCV.makeDarkAndShow(mContext, "Please enter your email address");
			return;
		} else if (!Utils.validateEmail(username)) {
			ToastCV.makeDarkAndShow(mContext, "Wrong email or phone number");
			return;
		} else if (phoneNumber.length() < 6) {
			ToastCV.makeDarkAndShow(mContext, "Please enter your phone number");
			return;
		}

		progress.show();
		RestClient restClient = new RestClient();

		// Offline, no request is sent and the progress dialog shown just above is dismissed again.
		isConnection = Utils.isNetworkConnected(mContext);
		if (isConnection) {
			restClient.getApiService().validePhoneEmail("ValidatePhoneEmail", username, phoneNumber, App._instance.R_MOBILE_APP_V,
				App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, new Callback<ValidatePhoneEmail>() {

					@Override
					public void success(ValidatePhoneEmail validatePhoneEmail, Response response) {

						// The status decides the next step. "OK" without an SSO code opens the
						// password screen with the email and full number. "SSO" with a code looks
						// the code up on the server. Any other answer counts as wrong credentials.
						if (validatePhoneEmail.getStatus() != null && validatePhoneEmail.getStatus().contentEquals("OK") && validatePhoneEmail.getSsoCode() == null) {
							Intent intent = new Intent(mContext, PasswordActivity.class);
							intent.putExtra("email", username);
							intent.putExtra("phone", mCountryCodePicker.getFullNumber());
							startActivity(intent);
							finish();
						} else if (validatePhoneEmail.getStatus() != null && validatePhoneEmail.getStatus().contentEquals("SSO")
							&& validatePhoneEmail.getSsoCode() != null) {
							final String ssoCode = validatePhoneEmail.getSsoCode();

							Callback<SSOTable> ssoCallback = new Callback<SSOTable>() {
								@Override
								public void success(SSOTable ssoTable, Response response) {
									Log.e("CheckSSOCode", "Success: " + response.getUrl());

									// A response counts as valid only with a non-empty raw body
									// and a non-null first table row.
									if (response != null && response.getBody() != null && response.getBody().length() > 0) {
										if (ssoTable != null && ssoTable.getTable() != null && !ssoTable.getTable().isEmpty()
											&& ssoTable.getTable().get(0) != null) {
											progress.dismiss();
											SSO sso = ssoTable.getTable().get(0);
											// Builds the sign-on page from the stored remote API
											// address: "RemoteAPI.aspx" and everything after it
											// are replaced by the SAML page path. An address
											// ending in "RemoteAPI.aspx?x=1" therefore ends in
											// "sso/SAMLAuthRequestInit.aspx?ssoCode=" followed by
											// the code and the two callback parameters. Without
											// "RemoteAPI.aspx", the address is kept whole.
											String remoteAPI = Utils.decrypt(prefs.getString("remoteURL", ""));
											String urlRegex = "RemoteAPI\\.aspx.*";
											String ssoPage = "sso/SAMLAuthRequestInit.aspx?ssoCode=";


											StringBuilder urlToSaml = new StringBuilder();
											urlToSaml.append(remoteAPI.replaceFirst(urlRegex, ssoPage));
											urlToSaml.append(sso.getSSOCode());
											urlToSaml.append("&remoteEndPointUrl=");
											urlToSaml.append(sso.getRemoteEndPointUrl());
											urlToSaml.append("&localCallBackUrl=");
											urlToSaml.append(sso.getLocalCallBackUrl());

											Log.e("CheckSSOCode", "urlToSaml: " + urlToSaml);

											Intent intent = new Intent(mContext, WebViewActivity.class);
											intent.putExtra("link", urlToSaml.toString());
											intent.putExtra("sso", true);
											intent.putExtra("title", "Single Sign On authentication");
											// The result comes back in onActivityResult, which
											// checks only the result code, not this request code.
											startActivityForResult(intent, 1);
										} else {
											ToastCV.makeDarkAndShow(mContext, "SSO invalid. Please try again");
											progress.dismiss();
										}
									} else {
										ToastCV.makeDarkAndShow(mContext, "SSO invalid. Please try again");
										progress.dismiss();
									}
								}

								@Override
								public void failure(RetrofitError error) {
									Log.i("CheckSSOCode", "Failure: " + error);
									Log.e("failure", "retrofit error " + error);

									isConnection = Utils.isNetworkConnected(mContext);
									if (!isConnection)
										Utils.displayErrorNetwork(mContext);
									else
										Utils.displayErrorGeneric(mContext);

									progress.dismiss();
								}
							};

							RestClient restClient = new RestClient();
							restClient.getApiService().checkSSO("CheckSSOCode", ssoCode, ssoCallback);
						} else {
							ToastCV.makeDarkAndShow(mContext, R.string.login_wrong_credentials);
							progress.dismiss();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Log.e("failure", "retrofit error " + error);

						isConnection = Utils.isNetworkConnected(mContext);
						if (!isConnection)
							Utils.displayErrorNetwork(mContext);
						else
							Utils.displayErrorGeneric(mContext);

						progress.dismiss();
					}
				});
		} else {
			Utils.displayErrorNetwork(mContext);
			progress.dismiss();
		}
	}

	private void loggedIn() {
		progress.dismiss();

		boolean mustSelectLangLoc = prefs.getBoolean("selectLangLoc", false);

		if (mustSelectLangLoc) {
			Intent intent = new Intent(mContext, SelectLangLocActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
		}

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only WebViewActivity.RESULT_CODE carries "email" and "token2". "token2" serves as both
		// the SSO token and the session token, and any other result just dismisses the progress
		// dialog.
		if (resultCode == WebViewActivity.RESULT_CODE) {
			Bundle bundle = data.getExtras();
			email = bundle.getString("email");
			ssoToken = bundle.getString("token2");
			token = bundle.getString("token2");
			String phone = mCountryCodePicker.getFullNumber();
			// UpdateUserPhone gets the number with a leading "+": "447700900123" becomes
			// "+447700900123".
			if (!phone.contains("+"))
				phone = "+" + phone;
			progress.show();
			final String finalPhone = phone;
			new RestClient().getApiService().savePhone("UpdateUserPhone", phone, ssoToken, new Callback<Response>() {
				@Override
				public void success(Response response, Response response2) {
					BufferedReader reader = null;
					StringBuilder sb = new StringBuilder();
					try {

						// The raw body is read line by line and joined without separators, so the
						// trimmed text can be compared with "1".
						reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

						String line;

						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						reader.close();

					} catch (IOException e) {
						e.printStackTrace();
					}

					String result = sb.toString().trim();
					// "1" means the phone was saved. The "loginsso" flag is then stored and the
					// SSO login runs through the same login callback as the other paths.
					if (result.contentEquals("1")) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("loginsso", true);
						editor.commit();
						new RestClient().getApiService().checkLoginSSO("CheckLogin", email, "", ssoToken, App._instance.R_MOBILE_APP_V,
							App._instance.R_MOBILE_OS, App._instance.R_MOBILE_OS_V, getLoginCallback(finalPhone));
					} else {
						// Posted to the UI thread so the toast can show from this callback.
						runOnUiThread(() -> ToastCV.makeDarkAndShow(LoginActivity.this, "An error occurred please try again later"));
						progress.dismiss();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					Log.e("failure", "retrofit error " + error);

					isConnection = Utils.isNetworkConnected(mContext);
					if (!isConnection)
						Utils.displayErrorNetwork(mContext);
					else
						Utils.displayErrorGeneric(mContext);

					progress.dismiss();
				}
			});
		} else {
			progress.dismiss();
		}
	}

	/**
	 * Shared by the token, biometric and single sign-on logins. phone is stored with any "+"
	 * removed, so initData can split off the country code later.
	 */
	public Callback<LoginTable> getLoginCallback(final String phone) {
		return new Callback<LoginTable>() {
			@Override
			public void success(LoginTable loginTable, Response response) {
				if (loginTable != null && loginTable.getTable() != null && !loginTable.getTable().isEmpty()
					&& loginTable.getTable().get(0) != null) {

					Login login = loginTable.getTable().get(0);

					SharedPreferences.Editor editor = prefs.edit();

					Random random = new Random();
					int randomUser = random.nextInt(100);

					editor.putString("email", Utils.encrypt(login.getEmail()));

					editor.putString("email_copy", Utils.encrypt(login.getEmail()));
					editor.putString("gms_user", Utils.encrypt(login.getEmail() + "-" + randomUser));
					editor.putString("firstName", Utils.encrypt(login.getFirstName()));
					editor.putString("lastName", Utils.encrypt(login.getLastName()));
					editor.putString("quickswitch", Utils.encrypt(login.getBool_quickSwitch()));
					editor.putString("phoneNumber", Utils.encrypt(phone.replace("+", "")));
					editor.putString("url_genesys", Utils.encrypt(login.getUrlGenesys()));
					editor.putString("token", Utils.encrypt(login.getToken()));

					// Copy read by the biometric paths, which a rejected login does not clear.
					editor.putString("token_copy", Utils.encrypt(login.getToken()));

					editor.putString("select_menu", Utils.encrypt(login.getSelect_Menu()));

					editor.putString("survey", Utils.encrypt(login.getSurvey()));
					editor.putString("report", Utils.encrypt(login.getReport()));

					// The language and location screen is skipped only when the user has a
					// non-empty location other than "default" and a non-empty language; loggedIn
					// reads this flag.
					if (login.getLocation() != null && !login.getLocation().isEmpty()
						&& !login.getLocation().equalsIgnoreCase("default")
						&& login.getLang() != null && !login.getLang().isEmpty()) {
						editor.putBoolean("selectLangLoc", false);
					} else {
						editor.putBoolean("selectLangLoc", true);
					}

					String loginToken = login.getToken();

					menu = login.getSelect_Menu();

					// Written now so the lookups below read a consistent state.
					editor.commit();

					String lang = "";
					App app = App._instance;

					// A language already stored on the device wins over the server's; the server's
					// is saved only when none is stored.
					if (Utils.decrypt(prefs.getString("lang", "")).contentEquals("")) {
						editor.putString("lang", Utils.encrypt(login.getLang())).commit();
						app.lang = login.getLang();
					} else {
						app.lang = Utils.decrypt(prefs.getString("lang", ""));
					}

					app.R_MOBILE = "1";

					app.R_MOBILE_OS = "ANDROID";

					app.R_MOBILE_OS_V = Build.VERSION.RELEASE;

					PackageManager manager = getPackageManager();
					PackageInfo info;
					try {
						info = manager.getPackageInfo(getPackageName(), 0);
						app.R_MOBILE_APP_V = info.versionName;
					} catch (PackageManager.NameNotFoundException e) {
						app.R_MOBILE_APP_V = "";
					}

					lang = app.lang;
					// An empty or missing language falls back to "EN" before the chain starts.
					if (lang == null || lang.length() <= 0) {
						lang = "EN";
						app.lang = lang;
					}
					editor.commit();

					// Starts the chain of languages, translations, service definitions, service
					// times and menu that ends in loggedIn.
					getTexts(lang, loginToken);

				} else {
					// Clearing "token" stops initLogin from retrying the rejected token on the
					// next start.
					prefs.edit().putString("token", null).commit();
					Utils.displayErrorGeneric(mContext);
					progress.dismiss();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e("failure", "retrofit error " + error);

				isConnection = Utils.isNetworkConnected(mContext);
				if (!isConnection)
					Utils.displayErrorNetwork(mContext);
				else
					Utils.displayErrorGeneric(mContext);

				progress.dismiss();
			}

			private void getTexts(String lang, final String loginToken) {
				ApiService apiService = new RestClient().getApiService();

				// Any empty language is requested as "EN".
				final String requestedLang = lang == null || "".equals(lang) ? "EN" : lang;

				String location = "";
				try {
					// The stored location is empty on a first login; it is URL-encoded because it
					// is sent as a request parameter.
					location = URLEncoder.encode(Utils.decrypt(prefs.getString("location", "")), "UTF-8");

					apiService.getLanguages("GetLanguages", loginToken, App._instance.company, location,
						new Callback<CallbackLanguages>() {

							@Override
							public void success(CallbackLanguages callbackLanguages, Response response) {
								if (callbackLanguages.getTable() != null) {
									// Saves every offered language as JSON of LangMap entries
									// built from the ISO code, international name and GMS code.
									List<LangMap> langMaps = new ArrayList<LangMap>();

									for (Language lang : callbackLanguages.getTable()) {
										LangMap langMap = new LangMap(lang.getIsoone(), lang.getName_International(), lang.getGMS_Code());
										langMaps.add(langMap);
									}
									Gson gson = new Gson();
									String lang_list = gson.toJson(langMaps);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("languages", Utils.encrypt(lang_list));

									editor.commit();
									boolean selLangFound = false;
									boolean hasFallback = false;

									Language fallback = new Language("EN", "en");
									// Selection rules: start with the first offered language, or
									// the fallback when none is offered. The last language whose
									// GMS code contains the requested code wins. If nothing
									// matched and "EN" is offered, the fallback is used. For
									// example, requesting "de" from codes EN and DE selects DE,
									// and requesting "fr" selects the fallback.
									Language selLang = callbackLanguages.getTable().size() > 0 ?
										callbackLanguages.getTable().get(0) : fallback;

									for (Language lang : callbackLanguages.getTable()) {
										if (lang.getGMS_Code().equals("EN"))
											hasFallback = true;
										if (lang.getGMS_Code().contains(requestedLang.toUpperCase())) {
											selLangFound = true;
											selLang = lang;
										}
									}

									if (hasFallback && !selLangFound)
										selLang = fallback;

									// "lang" now holds the GMS code, which the menu request later
									// sends as its culture code, while translations are fetched by
									// the ISO code.
									prefs.edit().putString("lang", Utils.encrypt(selLang.getGMS_Code())).commit();

									getTrans(loginToken, apiService, selLang.getIsoone());
								} else {
									prefs.edit().putString("lang", Utils.encrypt("EN")).commit();

									getTrans(loginToken, apiService, "EN");
								}
							}


							@Override
							public void failure(RetrofitError error) {
								Log.i("ERROR", "error: " + error.getMessage());

								isConnection = Utils.isNetworkConnected(mContext);
								if (!isConnection)
									Utils.displayErrorNetwork(mContext);
								else
									Utils.displayErrorGeneric(mContext);

								progress.dismiss();
							}
						});
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported, so this branch is not expected to run.
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Translations are optional: a failure still moves on to the service definitions.
	 */
	private void getTrans(final String loginToken, ApiService apiService, String cultureCode) {
		final SharedPreferences.Editor editor = prefs.edit();

		apiService.getTranslations("GetTranslations", loginToken, cultureCode, new Callback<CallbackTranslations>() {

			@Override
			public void failure(RetrofitError error) {
				getServiceDefinitions(App._instance.company);
			}

			@Override
			public void success(CallbackTranslations callbackTranslations, Response response) {
				String refValue = "";

				// Texts for the chosen language are stored under their own names, and the English
				// texts under an "EN:" prefix, so both sets live side by side. A text that fails
				// to decode is logged and skipped.
				if (callbackTranslations.getRequestedLang().getTable() != null) {
					for (Text text : callbackTranslations.getRequestedLang().getTable()) {
						try {
							refValue = URLDecoder.decode(text.getRefValue(), "UTF-8");
							editor.putString(text.getRefName(), refValue);
						} catch (Exception e) {
							Log.e("DECODELANG", e.getMessage());
						}
					}
				}

				for (Text textEN : callbackTranslations.getEN().getTable()) {
					try {
						refValue = URLDecoder.decode(textEN.getRefValue(), "UTF-8");
						editor.putString("EN:" + textEN.getRefName(), refValue);
					} catch (Exception e) {
						Log.e("DECODELANG", e.getMessage());
					}
				}

				// All decoded texts are written in one commit, before the next request.
				editor.commit();

				getServiceDefinitions(App._instance.company);
			}
		});
	}

	public void getServiceDefinitions(final String company) {
		// Sends the location and token the login callback stored.
		new RestClient().getApiService().getServiceDefinitionFallback("GetServiceDefinitionFallback", company,
			Utils.decrypt(prefs.getString("location", "")), Utils.decrypt(prefs.getString("token", "")),
			new Callback<ServicesTable>() {

				@Override
				public void success(ServicesTable servicesTable, Response response) {
					// The result is kept on App even when empty; an empty table stops the chain
					// with a message and no screen change.
					App._instance.servicesTable = servicesTable;

					if (servicesTable != null && servicesTable.getTable() != null
						&& servicesTable.getTable().size() > 0) {
						getServiceTimes(company);
					} else {
						progress.dismiss();
						ToastCV.makeDarkAndShow(mContext, "SERVICE DEFINITION is not yet configured for the company "
							+ company + ", please contact your administrator");
					}
				}

				@Override
				public void failure(RetrofitError error) {
					Log.e("failure", "retrofit error " + error);

					isConnection = Utils.isNetworkConnected(mContext);
					if (!isConnection)
						Utils.displayErrorNetwork(mContext);
					else
						Utils.displayErrorGeneric(mContext);

					progress.dismiss();
				}
			});
	}

	public void getServiceTimes(final String company) {
		Callback<CallbackServiceTimes> callback = new Callback<CallbackServiceTimes>() {
			@Override
			public void success(CallbackServiceTimes callbackServiceTimes, Response response) {
				// The map is rebuilt on each success and keyed by the URL-decoded location; a
				// location that fails to decode is stored under "".
				App._instance.servicesTimes = new ArrayMap<String, ServiceTime>();
				String location;

				int cnt = 0;
				if (callbackServiceTimes.getTable() != null) {
					for (ServiceTime serviceTime : callbackServiceTimes.getTable()) {
						try {
							location = URLDecoder.decode(serviceTime.getLocation(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							location = "";
						}

						// Only the first returned location is saved, and only when no location is
						// stored yet.
						if (cnt == 0 && Utils.decrypt(prefs.getString("location", "")).contentEquals("")) {
							prefs.edit().putString("location", Utils.encrypt(location)).commit();
						}
						cnt++;

						App._instance.servicesTimes.put(location, serviceTime);
					}
				}

				// With no service times at all, the location becomes "default", even if one was
				// stored, and a single default entry is added.
				if (cnt == 0) {
					prefs.edit().putString("location", Utils.encrypt("default")).commit();
					App._instance.servicesTimes.put("default", new ServiceTime(1, 0, "default"));
				}

				getDynaMenuDefinition();
			}

			@Override
			public void failure(RetrofitError error) {
				// A failure here still moves on to the menu.
				getDynaMenuDefinition();
			}
		};
		RestClient restClient = new RestClient();

		restClient.getApiService().getServiceTimes("GetServiceTimes", Utils.decrypt(prefs.getString("token", "")),
			company, callback);
	}

	private void getDynaMenuDefinition() {
		Callback<MenuTable> callback = new Callback<MenuTable>() {
			@Override
			public void success(MenuTable menuTable, Response response) {
				App._instance.menu = menuTable.getTable();
				// loggedIn runs on success and on failure, so a failed menu request never blocks
				// the login.
				loggedIn();
			}

			@Override
			public void failure(RetrofitError error) {
				loggedIn();
			}
		};

		String company = App._instance.company;
		String location = Utils.decrypt(prefs.getString("location", ""));
		// Holds the GMS code chosen by the language step.
		String cultureCode = Utils.decrypt(prefs.getString("lang", ""));

		new RestClient().getApiService().getDynaMenuDefinition("GetDynaMenuDefinition", menu,
			Utils.decrypt(prefs.getString("token", "")), company, location, cultureCode, callback);
	}

	private void setFocusAndOpenKeyboard(EditText et) {
		et.requestFocus();
		// Places the cursor after the existing text before opening the keyboard.
		et.setSelection(et.getText().length());
		Utils.showKeyboard(this, et);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_login_email:
				setFocusAndOpenKeyboard(et_email);
				break;

			case R.id.rl_login_phone:
				setFocusAndOpenKeyboard(et_phone);
				break;

			case R.id.btn_login:
				Utils.hideKeyboard(mContext, v);
				validatePhoneEmail();
				break;

		}

	}

	private boolean hasBiometricSupport() {

		PackageManager packageManager = getPackageManager();

		// Below API 23 no method is reported. Fingerprint counts from API 23, and iris and face
		// from API 29.
		boolean possibleMethods = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			possibleMethods = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			possibleMethods |= packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
			possibleMethods |= packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
		}

		return possibleMethods;
	}

	public void setupKeyboard(View contextView) {
		// Every non-text view in the tree gets a touch listener that hides the keyboard, replacing
		// any touch listener it had. Returning false lets the view still handle the touch.
		if (!(contextView instanceof EditText)) {

			contextView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					LoginActivity.hideSoftKeyboard(LoginActivity.this);
					return false;
				}

			});
		}

		// Recurses into children, so group views and their descendants are all covered.
		if (contextView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) contextView).getChildCount(); i++) {

				View innerContextView = ((ViewGroup) contextView).getChildAt(i);

				setupKeyboard(innerContextView);
			}
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Needs a focused view to get a window token; without one the keyboard is left as is.
		if (inputMethodManager != null && activity.getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
}
