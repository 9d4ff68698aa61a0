/*
 * Contract for turning a response string into a list of key-value rows.
 */
package com.calderio.mkh.common;

import java.util.List;
import java.util.Map;

public interface MapListParser {
	List<Map<String, Object>> parseList(String string);
}
