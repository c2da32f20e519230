package app.puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The launcher's text resources at the root of the jar: "[section]" lines, each followed by the
 * section's lines (UTF-8; blank lines are skipped).
 */
public final class Bundle {

	public Hashtable sections = new Hashtable();

	public Bundle(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if(in == null)
			throw new IOException("resource not found: " + path);
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer text = new StringBuffer();
		for(int c = reader.read(); c >= 0; c = reader.read())
			text.append((char)c);
		reader.close();

		String section = null;
		Vector lines = new Vector();
		// The added "[]" header ends the last real section the same way as any other; no line ever
		// follows it, so it stores nothing itself.
		String rest = text.toString() + "\n[]\n";
		for(int eol = rest.indexOf('\n'); eol >= 0; eol = rest.indexOf('\n')) {
			String line = rest.substring(0, eol).trim();
			rest = rest.substring(eol + 1);
			if(line.startsWith("[") && line.endsWith("]")) {
				// Lines before the first header are dropped, a section without lines is never
				// stored (getArray gives null), and a repeated header replaces the earlier lines.
				if(section != null && lines.size() > 0) {
					String[] array = new String[lines.size()];
					lines.copyInto(array);
					sections.put(section, array);
				}
				section = line.substring(1, line.length() - 1);
				lines = new Vector();
			} else if(section != null && line.length() > 0)
				lines.addElement(line);
		}
	}

	/**
	 * The lines of a section, or null when the file has no such section.
	 */
	public String[] getArray(String key) {
		return (String[])sections.get(key);
	}
}
