import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.List;

/**
 * Reads compressed dictionary resources, one per initial letter, e.g. "Casa" reads
 * "/dats/dic-c.dat".
 */
class DicFile {

	final static String dicFileName = "/dats/dic-"; 

	void deleteListContents(List l) {
		l.deleteAll();
	}

	/**
	 * Fills l from scratch, stopping at 30 entries plus a "--(Mais)--" marker. When mais is false
	 * it lists words that start with word, ignoring case. When mais is true it lists the words
	 * after the one that exactly equals word.
	 */
	public void loadDicChar(String word, List l, boolean mais) {
		int total_raw = 0;
		int bufsize = 32000;
		byte[] bytes = new byte[bufsize];
		int bufsize2 = 5120;
		byte[] bytes2 = new byte[bufsize2];
		int total;
		long total_out = 0;
		String strTemp = "", firstchar;
		boolean boolaux = true, found = false;
		int op;
		int word_length;

		deleteListContents(l);

		word_length = word.length();
		if (word_length <= 0) { word = "a"; word_length = 1; }

		if (bytes2 == null || bytes == null) {
			l.append("Sem memória", null);
			return;
		}

		firstchar = word.substring(0,1); 
		firstchar = firstchar.toLowerCase();

		InputStream is = getClass().getResourceAsStream(dicFileName + firstchar + ".dat");

		try {
			// A missing resource makes is null; the resulting exception is caught and gives "Sem
			// dados". The whole resource is read, in reads of at most 32000 bytes, then closed.
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			while ((total = is.read(bytes, 0, bufsize)) > 0) all.write(bytes, 0, total);
			is.close();
			bytes = all.toByteArray();
			total = bytes.length;
		} catch (Exception e) {
			total = 0;
		}

		if (total <= 0) {
			l.append("Sem dados", null);
			return;
		}

		ZStream z = new ZStream();
		z.next_in = bytes;
		z.next_in_index = 0;
		z.avail_in = total;

		op = z.inflateInit();	

		if (op != JZlib.Z_OK) {
			l.append("Erro de descompressão", null);
		} else {
			strTemp = "";
			// Each pass inflates up to 5120 bytes. The difference z.total_out - total_out is the
			// number of bytes produced in this pass.
			do {
				z.next_out = bytes2;
				z.next_out_index = 0;
				z.avail_out = bufsize2;
				op = z.inflate(JZlib.Z_NO_FLUSH);

				if (op == JZlib.Z_OK || op == JZlib.Z_STREAM_END) {
					// zero-terminated fields alternate between word and meaning; boolaux marks a word field
					for (int i = 0; i < z.total_out - total_out; i++) { 
	
						if(bytes2[i] == 0) {

							if (boolaux) {
								if (strTemp.length() > 0) {
									if (mais) {
										if (found) {
											l.append(strTemp, null);
											if (l.size() >= 30) {
												l.append("--(Mais)--", null);
												z.inflateEnd();
												return;
											}
										} else {
											// The matched word itself is not listed; only the
											// words after it are.
											found = strTemp.equals(word);
										}
									} else {							
										if (strTemp.length() >= word_length && strTemp.substring(0, word_length).equalsIgnoreCase(word)) {
											l.append(strTemp, null);
											if (l.size() >= 30) {
												l.append("--(Mais)--", null);
												z.inflateEnd();
												return;
											}
										}
									}
									strTemp = "";
								} else {
									// An empty field sets the flag false, and the toggle below
									// sets it back, so repeated zeros keep the reader on a word
									// field.
									boolaux = false;
								}
							}
							boolaux = (boolaux == false);
						} else if (boolaux) {
							// Each byte becomes one character using the platform's default
							// encoding.
							strTemp = strTemp.concat(new String(bytes2, i, 1));
						}
					}
					total_out = z.total_out;
				}
			} while (op == JZlib.Z_OK);

			if (strTemp.length() > 0) l.append(strTemp, null);

			// A data error or truncated data ends the loop without Z_STREAM_END.
			op = (op == JZlib.Z_STREAM_END) ? z.inflateEnd() : op;

			if (op != JZlib.Z_OK) {
				l.append("Erro de descompressão", null);
			}
		}

	}

	/**
	 * Returns the meaning of the first word that equals word, ignoring case. If that fails, it
	 * returns a fixed message instead.
	 */
	public String getDicText(String word) {
		int bufsize = 32000;
		byte[] bytes = new byte[bufsize];
		int bufsize2 = 1024;
		byte[] bytes2 = new byte[bufsize2];
		int total;
		long total_out = 0;
		int op;
		String strTemp = "", strTemp2 = "", firstchar;
		boolean boolaux = true, found = false;

		if (bytes2 == null || bytes == null) {
   			return "Sem memória";
		}

		firstchar = word.substring(0,1);
		firstchar = firstchar.toLowerCase();

   		InputStream is = getClass().getResourceAsStream(dicFileName + firstchar + ".dat");

		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			while ((total = is.read(bytes, 0, bufsize)) > 0) all.write(bytes, 0, total);
			is.close();
			bytes = all.toByteArray();
			total = bytes.length;
		} catch (Exception e) {
			total = 0;
		}

		if (total <= 0) {
   			return "Sem dados";
		}

		ZStream z = new ZStream();
		z.next_in = bytes;
		z.next_in_index = 0;
		z.avail_in = total;

		op = z.inflateInit();

		if (op != JZlib.Z_OK) {
   			return "Erro de descompressão";
		} else {
			strTemp = "";
			strTemp2 = "";
			do {
				z.next_out = bytes2;
				z.next_out_index = 0;
				z.avail_out = bufsize2;
				op = z.inflate(JZlib.Z_NO_FLUSH);

				if (op == JZlib.Z_OK || op == JZlib.Z_STREAM_END) {
					// zero-terminated fields alternate between word and meaning; boolaux marks a word field
					for (int i = 0; i < z.total_out - total_out; i++) { 
						if(bytes2[i] == 0) {
							if (boolaux) {
								if (strTemp.length() > 0) {
									if (strTemp.equalsIgnoreCase(word)) {
										found = true;
									}
									strTemp = "";
								} else {
									boolaux = false;
								}
							}  else if (found) {
								// The zero that ends the meaning field returns the meaning at
								// once. An empty meaning gives "Verbete não descrito."
								if (strTemp2.length() > 0) {
						   			return strTemp2;
								} else {
						   			return "Verbete não descrito.";
								}
							}
							boolaux = (boolaux == false);
						} else if (boolaux) {
							strTemp = strTemp.concat(new String(bytes2, i, 1));
						} else if (found) {
							strTemp2 = strTemp2.concat(new String(bytes2, i, 1));
						}
					}
					total_out = z.total_out;
				}
			} while (op == JZlib.Z_OK);

			// If the stream ends inside the meaning field, the meaning is returned without a
			// closing zero.
			if (strTemp2.length() > 0) {
	   			return strTemp2;
			}

			// A data error or truncated data ends the loop without Z_STREAM_END.
			op = (op == JZlib.Z_STREAM_END) ? z.inflateEnd() : op;

			if (op != JZlib.Z_OK) {
		   		return "Erro de descompressão";
			}
		}

   		return "Significado não localizado.";
	}

}
