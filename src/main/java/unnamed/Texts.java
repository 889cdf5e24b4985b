package unnamed;

import java.io.InputStream;

public final class Texts {
	public boolean english;
	public boolean german;
	public boolean spanish;
	public boolean french;
	public boolean italian;
	public boolean croatian;
	
	private String[] strings;
	
	private static Texts instance = new Texts();
	
	private Texts() {
		
		InputStream is;
		byte[] buf;
		int start;
		int end;
		int i;
		String s;
		
		strings = new String[154];
		try {
			is = getClass().getResourceAsStream("/lang/strings.txt");
			buf = new byte[1024];
			start = 0;
			end = 0;
			for (i=0; i<154; i++) {
				StringBuffer strBuf = new StringBuffer();
				for (;;) {
					if (end == start) {
						// Refills the 1 KB buffer once every byte in it has been used; read
						// returns -1 at the end of the stream.
						end = is.read(buf);
						start = 0;
					}
					// Control characters other than newline, such as carriage return, are skipped.
					// The end of the stream ends the line, and every line after it is empty.
					char ch = end < 0 ? '\n' : (char)buf[start++];
					if (ch >= ' ') {
						strBuf.append(ch);
					} else if (ch == '\n') {
						s = strBuf.toString();
						if (s.startsWith("NULL")) {
							s = Constants.emptyText;
						}
						strings[i] = s;
						break;
					}
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		croatian = false;
		italian = false;
		french = false;
		spanish = false;
		german = false;
		english = false;
		s = getString(153);
		if (null == s) {
			// A missing code becomes "" so that compareTo gets a non-null argument; the empty code
			// then matches no flag.
			s = "";
		}
		if (0 == "EN".compareTo(s)) {
			english = true;
		} else if (0 == "DE".compareTo(s)) {
			german = true;
		} else if (0 == "ES".compareTo(s)) {
			spanish = true;
		} else if (0 == "FR".compareTo(s)) {
			french = true;
		} else if (0 == "IT".compareTo(s)) {
			italian = true;
		} else if (0 == "HR".compareTo(s)) {
			croatian = true;
		}
	}

	public static Texts getInstance() {
		return instance;
	}

	public String getString(int index) {
		// The result is null for lines marked "NULL" or lines that were never read.
		return strings[index];
	}
}
