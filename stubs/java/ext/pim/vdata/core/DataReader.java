// Stand-in for the vData (vCard/vCalendar/vTodo) reader library that TodoPopupView calls; no registry serves it.
package ext.pim.vdata.core;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads RFC 2425-style text (vCard, vCalendar, vTodo): folded lines are joined, each
 * BEGIN:X ... END:X block becomes a DataElement, and each other line a DataProperty of the
 * innermost open block. Returns null when the text is well formed, else what is wrong.
 */
public class DataReader {
	public static String read(String text, String charset, String type, ParsedData data) {
		if (charset != null && !Charset.isSupported(charset)) {
			return "unsupported charset " + charset;
		}
		String unfolded = text.replace("\r\n", "\n").replace("\r", "\n").replaceAll("\n[ \t]", "");
		Deque<DataElement> open = new ArrayDeque<DataElement>();
		boolean typeSeen = false;
		for (String line : unfolded.split("\n")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				return "no ':' in line: " + line;
			}
			String head = line.substring(0, colon);
			int semi = head.indexOf(';');
			String name = (semi < 0 ? head : head.substring(0, semi)).trim().toUpperCase();
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				name = name.substring(dot + 1); // group prefix, e.g. item1.EMAIL
			}
			String value = line.substring(colon + 1);
			if (name.equals("BEGIN")) {
				DataElement element = new DataElement(value.trim().toUpperCase());
				typeSeen |= element.name.equals(type);
				data.elements.add(element);
				open.push(element);
			} else if (name.equals("END")) {
				if (open.isEmpty() || !open.pop().name.equals(value.trim().toUpperCase())) {
					return "unmatched END:" + value;
				}
			} else if (open.isEmpty()) {
				return "property outside BEGIN/END: " + line;
			} else {
				open.peek().properties.add(new DataProperty(name, unescape(value)));
			}
		}
		if (!open.isEmpty()) {
			return "missing END:" + open.peek().name;
		}
		return typeSeen ? null : "no BEGIN:" + type;
	}

	private static String unescape(String value) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				out.append(n == 'n' || n == 'N' ? '\n' : n);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
