package com.calderio.lihaoku;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.calderio.lihaoku.codec.Base64Util;
import com.calderio.lihaoku.codec.RsaSigner;
import com.calderio.lihaoku.response.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Runs under Robolectric because org.json is Android's. */
@RunWith(ShopRunner.class)
public class CodecTest {

	/** RsaSigner's signature verifies with the JDK's SHA1withRSA; a bad key gives null. */
	@Test
	public void rsaSign() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		String text = "orderid=42&礼物";
		String sig = RsaSigner.sign(text, Base64.getMimeEncoder().encodeToString(k.getPrivate().getEncoded()));
		Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		v.initVerify(k.getPublic());
		v.update(text.getBytes(UTF_8));
		assertTrue(v.verify(Base64.getDecoder().decode(sig)));
		assertNull(RsaSigner.sign(text, "bm90IGEga2V5"));
		assertNull(RsaSigner.sign(text, "%%%%"));
	}

	/** Base64Util agrees with java.util.Base64 for every tail (no pad, one, two) and skips whitespace. */
	@Test
	public void base64MatchesJdk() {
		for (int n = 0; n < 40; n++) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) b[i] = (byte) (i * 73 + n * 29);
			String e = Base64.getEncoder().encodeToString(b);
			assertEquals(e, Base64Util.encode(b));
			assertArrayEquals(b, Base64Util.decode(e));
		}
		assertNull(Base64Util.encode(null));
		assertNull(Base64Util.decode(null));
		assertArrayEquals("Man".getBytes(), Base64Util.decode(" TW\r\nFu\t"));
	}

	/** decode refuses bad lengths and characters, pads out of place and nonzero pad bits. */
	@Test
	public void base64Refuses() {
		for (String s : new String[] { "TWF", "TW-u", "TWFu\fTWFu", "TWF\u00e9", "TQ==TWFu", "=WFu", "T=Fu", "TW=u", "TR==", "TWF=" })
			assertNull(s, Base64Util.decode(s));
	}

	static String q(String s) {
		return s.replace('\'', '"');
	}

	/** The five parsers keep their promised types and stop at the first missing or mistyped field. */
	@Test
	public void parsers() {
		ActionResultParser a = ActionResultParser.getInstance();
		assertEquals(Map.of("result", 1, "message", "ok", "resulttype", 2, "url", "u"),
				a.parse(q("{'result':1,'message':'ok','resulttype':'2','url':'u'}")));
		assertEquals(Map.of("result", 1, "message", "m"), a.parse(q("{'result':1,'message':'m','resulttype':'x','url':'u'}")));
		assertEquals(Map.of(), a.parse("oops"));
		AvatarResultParser v = AvatarResultParser.getInstance();
		assertEquals(Map.of("result", 0, "message", "m", "touxiang", "/t.png"), v.parse(q("{'result':'0','message':'m','touxiang':'/t.png'}")));
		assertEquals(Map.of("result", 0, "message", "m"), v.parse(q("{'result':0,'message':'m'}")));
		LoginParser l = LoginParser.getInstance();
		assertEquals(Map.of("result", "1", "message", "ok", "userid", "7", "username", "gift", "tel", "138", "touxiang", "t", "sessionid", "s"),
				l.parse(q("{'result':1,'message':'ok','userid':7,'username':'gift','tel':'138','touxiang':'t','sessionid':'s'}")));
		assertEquals(Map.of("result", "1", "message", "ok", "userid", "7", "username", "gift", "tel", "138"),
				l.parse(q("{'result':1,'message':'ok','userid':7,'username':'gift','tel':'138','sessionid':'s'}")));
		UpdateCheckParser u = UpdateCheckParser.getInstance();
		assertEquals(Map.of("isnew", "1", "url", "u"), u.parse(q("{'isnew':1,'url':'u'}")));
		assertEquals(Map.of("isnew", "0"), u.parse(q("{'isnew':'0'}")));
		assertEquals(Map.of(), u.parse(q("{'url':'u'}")));
		UserProfileParser p = UserProfileParser.getInstance();
		String s = "{'sessionid':'s','username':'gift','tel':'138','touxiang':'t','identify':'i','orders':'1','collections':'2',"
				+ "'evaluates':'3','balance':'9.50','redpackets':'4','point':'5','pay_count':6,'originality_count':%s,"
				+ "'card_count':8,'delivery_count':9,'receive_count':10,'evaluate_count':11}";
		Map<String, Object> m = p.parse(q(String.format(s, "7")));
		assertEquals(17, m.size());
		assertEquals(Map.of("balance", "9.50", "pay_count", "6", "originality_count", 7, "evaluate_count", 11),
				Map.of("balance", m.get("balance"), "pay_count", m.get("pay_count"), "originality_count", m.get("originality_count"),
						"evaluate_count", m.get("evaluate_count")));
		m = p.parse(q(String.format(s, "'x'")));
		assertEquals(12, m.size());
		assertEquals("6", m.get("pay_count"));
		assertEquals(Map.of(), p.parse("<html>"));
	}
}
