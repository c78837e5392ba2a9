package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMS gateway of the consultation server: nothing is sent. Each verification
 * code "sent" to a phone is printed and kept as that phone's last code, which tests read with
 * lastCode.
 */
public final class SmsGateway {

	private static final Map<String, String> LAST_CODES = new HashMap<String, String>();

	private SmsGateway() {
	}

	static synchronized void sendCode(String phone, String code) {
		LAST_CODES.put(phone, code);
		System.out.println("[sms stand-in] to " + phone + ": verification code " + code);
	}

	/** The last code sent to phone, or null if none was. */
	public static synchronized String lastCode(String phone) {
		return LAST_CODES.get(phone);
	}
}
