/*
 * Reads NFC tags while the activity is in the foreground and turns a launching tag into an order
 * lookup. If no adapter exists or NFC is off, initViews shows a toast and finishes. initData
 * builds a pending intent back to this activity plus the filter and tech lists, and onResume uses
 * them to enable foreground dispatch so later taps arrive in onNewIntent, which toasts the
 * payload. On the first onResume only, a launch intent for a discovered tag supplies the payload
 * as an order id to queryOrder. handleOrderResult then opens a video or audio player for the
 * returned file address.
 */
package com.calderio.lihaoku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calderio.lihaoku.base.BaseActivity;
import com.calderio.lihaoku.response.ActionResultParser;
import com.calderio.mkh.audioupload.AudioPlayActivity;
import com.calderio.mkh.common.DisplayUtils;
import com.calderio.mkh.common.RequestTask;
import com.calderio.mkh.cyhtbiaotilan.Biaotilan1;
import com.calderio.mkh.videoupload.VideoPlayerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * NFC相关测试
 */
@SuppressLint("NewApi")
public class NFCActivity extends BaseActivity {
	private Biaotilan1 titleBar;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	/**
	 * Separates the first onResume, which handles the launch intent, from later resumes that must
	 * not repeat the order query.
	 */
	private boolean firstResume = true;

	/**
	 * 获取NFC数据
	 */
	@SuppressLint("NewApi")
	private String getPayloadFromIntent(Intent intent) {
		// Only the first record of the first message is used, and its payload bytes are decoded
		// with the platform's default charset.
		NdefMessage[] messages = null;
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null) {
			messages = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				messages[i] = (NdefMessage) rawMsgs[i];
			}
		} else {
			// Unknown tag type
			byte[] empty = new byte[] {};
			byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] payload = describeTag(tag).getBytes();
			NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, payload);
			NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
			messages = new NdefMessage[] { msg };
		}
		NdefRecord[] records = messages[0].getRecords();
		String payload = new String(records[0].getPayload());
		return payload;
	}

	private String describeTag(Parcelable rawTag) {
		StringBuilder sb = new StringBuilder();
		Tag tag = (Tag) rawTag;
		// Tag ID
		byte[] id = tag.getId();
		sb.append("Tag ID (hex): ").append(bytesToHex(id)).append("\n");
		sb.append("Tag ID (dec): ").append(bytesToLittleEndianLong(id)).append("\n");
		sb.append("ID (reversed): ").append(bytesToBigEndianLong(id)).append("\n");
		// Tech list
		sb.append("Technologies: ");
		String[] techList = tag.getTechList();
		for (String tech : techList) {
			// Strips the package prefix, so "android.nfc.tech.NfcA" becomes "NfcA".
			sb.append(tech.substring("android.nfc.tech.".length())).append(", ");
		}
		// Removes the trailing ", " left after the last technology name.
		sb.delete(sb.length() - 2, sb.length());
		for (String tech : tag.getTechList()) {
			if (tech.equals(MifareClassic.class.getName())) {
				sb.append('\n');
				MifareClassic mifareTag = MifareClassic.get(tag);
				String type = "Unknown";
				// Any type other than the three listed keeps the label "Unknown".
				switch (mifareTag.getType()) {
				case MifareClassic.TYPE_CLASSIC:
					type = "Classic";
					break;
				case MifareClassic.TYPE_PLUS:
					type = "Plus";
					break;
				case MifareClassic.TYPE_PRO:
					type = "Pro";
					break;
				}
				sb.append("Mifare Classic type: ");
				sb.append(type);
				sb.append('\n');

				sb.append("Mifare size: ");
				sb.append(mifareTag.getSize() + " bytes");
				sb.append('\n');

				sb.append("Mifare sectors: ");
				sb.append(mifareTag.getSectorCount());
				sb.append('\n');

				sb.append("Mifare blocks: ");
				sb.append(mifareTag.getBlockCount());
			}

			if (tech.equals(MifareUltralight.class.getName())) {
				sb.append('\n');
				MifareUltralight mifareUlTag = MifareUltralight.get(tag);
				String type = "Unknown";
				switch (mifareUlTag.getType()) {
				case MifareUltralight.TYPE_ULTRALIGHT:
					type = "Ultralight";
					break;
				case MifareUltralight.TYPE_ULTRALIGHT_C:
					type = "Ultralight C";
					break;
				}
				sb.append("Mifare Ultralight type: ");
				sb.append(type);
			}
		}
		return sb.toString();
	}

	/**
	 * Walks from the last byte to the first, so the output reverses the byte order. Each byte
	 * becomes two lowercase hex digits separated by spaces; for example, {0x04, 0xA1} gives "a1
	 * 04".
	 */
	private String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = bytes.length - 1; i >= 0; --i) {
			int b = bytes[i] & 0xff;
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
			if (i > 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Byte i is weighted by 256 to the power i; for example, {0x04, 0xA1} gives 4 + 161*256 =
	 * 41220. After eight bytes, the multiplier wraps to 0, so any further bytes add nothing.
	 */
	private long bytesToLittleEndianLong(byte[] bytes) {
		long res = 0;
		long multi = 1;
		for (int i = 0; i < bytes.length; i++) {
			res += ((long) bytes[i] & 0xFF) * multi;
			multi *= 256;
		}
		return res;
	}

	/**
	 * The last byte has weight 1 and earlier bytes have higher weights; for example, {0x04, 0xA1}
	 * gives 4*256 + 161 = 1185. Bytes more than eight places from the end add nothing, because the
	 * multiplier wraps to 0.
	 */
	private long bytesToBigEndianLong(byte[] bytes) {
		long res = 0;
		long multi = 1;
		for (int i = bytes.length - 1; i >= 0; i--) {
			res += ((long) bytes[i] & 0xFF) * multi;
			multi *= 256;
		}
		return res;
	}

	/**
	 * 请求服务器获得订单信息
	 * 
	 * @param orderId 订单号
	 */
	static void queryOrder(final Activity activity, String orderId) {
		// Static, so any Activity can start a lookup; the request is sent with only the order id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderid", orderId);
		new RequestTask(activity, params, "http://www.shop.example/app/getarmessage.php", true) {

			@Override
			protected void onResult(String result) {
				Map<String, Object> map = ActionResultParser.getInstance().parse(result);
				// A null or empty parse result is ignored, and the activity stays open.
				if (map != null && map.size() > 0) {
					handleOrderResult(activity, map);
				}
			}
		}.execute();
	}

	/**
	 * 处理服务器返回的订单信息结果
	 */
	private static void handleOrderResult(Activity activity, Map<String, Object> map) {
		// "result" and "resulttype" are read as Integer values, and result 1 means the order was
		// found.
		int result = (Integer) map.get("result");
		String message = (String) map.get("message");
		if (result == 1) {
			int resultType = (Integer) map.get("resulttype");
			String fileurl = (String) map.get("url");
			// Type 1 opens the video player and type 2 the audio player, both receiving the
			// address as "fileurl". Any other type opens nothing but still finishes this activity.
			if (resultType == 1) {// 视频
				Intent intent = new Intent(activity, VideoPlayerActivity.class);
				intent.putExtra("fileurl", fileurl);
				activity.startActivity(intent);
			} else if (resultType == 2) {// 音频
				Intent intent = new Intent(activity, AudioPlayActivity.class);
				intent.putExtra("fileurl", fileurl);
				activity.startActivity(intent);
			}
			activity.finish();
		} else {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_nfc;
	}

	@Override
	protected void initViews() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Both checks end the activity at once, since it has no use without a working adapter.
		if (nfcAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.no_nfc), Toast.LENGTH_SHORT).show();
			finish();
		} else if (!nfcAdapter.isEnabled()) {
			Toast.makeText(this, getResources().getString(R.string.open_nfc), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			titleBar = (Biaotilan1) findViewById(R.id.nfc_biaotilan);
			titleBar.setTitleStyle(getResources().getString(R.string.nfc_title), DisplayUtils.pxToSp(this,
					getResources().getDimensionPixelSize(R.dimen.cyht_title_text_size)), getResources().getColor(R.color.cyht_title_text_color));
			titleBar.setLeftIconListener(R.drawable.cyht_back_selector, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

	}

	@Override
	protected void initData() {
		// With single top, a tag read while this activity is on top comes back to the same
		// instance through onNewIntent instead of starting a new one.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tech.addCategory("*/*");
		intentFilters = new IntentFilter[] { tech, };
		// Each inner array must be fully supported by a tag, and any one array is enough, so a tag
		// that offers either MifareClassic or NfcA matches.
		techLists = new String[][] { new String[] { MifareClassic.class.getName() }, new String[] { NfcA.class.getName() } };
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// Only tech-discovered intents are handled here, and their payload is just shown as a
		// toast.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			String msg = getPayloadFromIntent(intent);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Enabled on every resume so that taps keep arriving in onNewIntent while the activity is
		// in front.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		if (firstResume) {
			// 本次是程序第一次启动,而不是重新回到onResume
			String action = getIntent().getAction();
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				String id = getPayloadFromIntent(getIntent());
				// An empty payload is replaced by a fixed order id before the query.
				queryOrder(this, TextUtils.isEmpty(id) ? "801" : id);
			}

			firstResume = false;
		}
	}

}
