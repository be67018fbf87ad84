/*
 * Receives a status code, multi-valued headers and an object, returning a boolean.
 */
package callback;

import java.util.List;
import java.util.Map;

public interface HeaderCallback extends BaseCallback {
	public boolean onResponse(int code, Map<String, List<String>> headers, Object obj);
}
