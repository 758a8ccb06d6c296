/*
 * Looks up words in per-letter dictionary resources. Each resource is read whole from a path built
 * from the word's lowercased first character, inflated with JZlib in chunks, and scanned byte by
 * byte as zero-terminated fields that alternate between word and meaning. loadDicChar fills a List
 * with matching words, and getDicText returns one word's meaning. Both methods repeat the same
 * read, inflate and scan steps on their own and share no state beyond the path prefix.
 */
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.List;

class DicFile {

	/**
	 * The lowercased first character and ".dat" are appended, so a word starting with "B" reads
	 * /dats/dic-b.dat.
	 */
	final static String dicFileName = "/dats/dic-"; 

	void deleteListContents(List l) {
		l.deleteAll();
	}

	/** Reads the whole resource, in reads of at most buf.length bytes, then closes it. */
	static byte[] readAll(InputStream is, byte[] buf) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int n;
		while ((n = is.read(buf, 0, buf.length)) > 0) all.write(buf, 0, n);
		is.close();
		return all.toByteArray();
	}

	/**
	 * Clears l, then fills it from the resource for word's first letter. With mais false, it lists
	 * each word whose first word_length characters equal word ignoring case. With mais true, it
	 * lists the words that follow the first exact, case-sensitive match. After 30 items it adds
	 * "--(Mais)--" and returns.
	 */
	public void loadDicChar(String word, List l, boolean mais) {
		int bufsize = 32000;
		byte[] bytes = new byte[bufsize];
		int inflatedSize = 5120;
		byte[] inflated = new byte[inflatedSize];
		int total;
		long total_out = 0;
		String entry = "", firstchar;
		boolean inWord = true, found = false;
		int op;
		int word_length;

		deleteListContents(l);

		word_length = word.length();
		// An empty word falls back to "a", so the list shows words from the a resource.
		if (word_length <= 0) { word = "a"; word_length = 1; }

		if (inflated == null || bytes == null) {
			l.append("Sem memória", null);
			return;
		}

		firstchar = word.substring(0,1); 
		firstchar = firstchar.toLowerCase();

		InputStream is = getClass().getResourceAsStream(dicFileName + firstchar + ".dat");

		try {
			// A missing resource makes is null; the resulting exception is caught and gives "Sem
			// dados".
			bytes = readAll(is, bytes);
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
			entry = "";
			do {
				// Output restarts at index 0 on each pass, so this call's bytes are inflated[0] up
				// to the growth of total_out. For example, total_out rising from 5120 to 7000
				// means 1880 new bytes.
				z.next_out = inflated;
				z.next_out_index = 0;
				z.avail_out = inflatedSize;
				op = z.inflate(JZlib.Z_NO_FLUSH);

				if (op == JZlib.Z_OK || op == JZlib.Z_STREAM_END) {
					// zero-terminated fields alternate between word and meaning; inWord marks a word field
					for (int i = 0; i < z.total_out - total_out; i++) { 
	
						if(inflated[i] == 0) {

							if (inWord) {
								if (entry.length() > 0) {
									if (mais) {
										if (found) {
											l.append(entry, null);
											if (l.size() >= 30) {
												l.append("--(Mais)--", null);
												z.inflateEnd();
												return;
											}
										} else {
											// Once found is true this branch is no longer taken,
											// so the matched word itself is not listed, only the
											// words after it.
											found = entry.equals(word);
										}
									} else {							
										if (entry.length() >= word_length && entry.substring(0, word_length).equalsIgnoreCase(word)) {
											l.append(entry, null);
											if (l.size() >= 30) {
												l.append("--(Mais)--", null);
												z.inflateEnd();
												return;
											}
										}
									}
									entry = "";
								} else {
									// An empty word field clears inWord here and the toggle below
									// sets it back, so a zero with no word text before it does not
									// switch to a meaning field.
									inWord = false;
								}
							}
							inWord = !inWord;
						} else if (inWord) {
							// Each byte becomes one character, and meaning bytes are skipped in
							// this method.
							entry = entry.concat(new String(inflated, i, 1));
						}
					}
					// Keeps the running total so the next chunk's byte count can be taken as a
					// difference.
					total_out = z.total_out;
				}
			} while (op == JZlib.Z_OK);

			if (entry.length() > 0) l.append(entry, null);

			// A data error or truncated data ends the loop without Z_STREAM_END.
			op = (op == JZlib.Z_STREAM_END) ? z.inflateEnd() : op;

			if (op != JZlib.Z_OK) {
				l.append("Erro de descompressão", null);
			}
		}

	}

	/**
	 * Returns the meaning that follows the first word equal to word ignoring case. It returns a
	 * Portuguese status text instead when the resource is missing, inflation fails or no meaning
	 * is found.
	 */
	public String getDicText(String word) {
		int bufsize = 32000;
		byte[] bytes = new byte[bufsize];
		int inflatedSize = 1024;
		byte[] inflated = new byte[inflatedSize];
		int total;
		long total_out = 0;
		int op;
		String entry = "", meaning = "", firstchar;
		boolean inWord = true, found = false;

		if (inflated == null || bytes == null) {
   			return "Sem memória";
		}

		firstchar = word.substring(0,1);
		firstchar = firstchar.toLowerCase();

   		InputStream is = getClass().getResourceAsStream(dicFileName + firstchar + ".dat");

		try {
			bytes = readAll(is, bytes);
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
			entry = "";
			meaning = "";
			do {
				z.next_out = inflated;
				z.next_out_index = 0;
				z.avail_out = inflatedSize;
				op = z.inflate(JZlib.Z_NO_FLUSH);

				if (op == JZlib.Z_OK || op == JZlib.Z_STREAM_END) {
					// zero-terminated fields alternate between word and meaning; inWord marks a word field
					for (int i = 0; i < z.total_out - total_out; i++) { 
						if(inflated[i] == 0) {
							if (inWord) {
								if (entry.length() > 0) {
									if (entry.equalsIgnoreCase(word)) {
										found = true;
									}
									entry = "";
								} else {
									inWord = false;
								}
							}  else if (found) {
								// This is reached at the zero ending the meaning field after the
								// match, so the first match's meaning returns at once. An empty
								// meaning field gives the not-described text.
								if (meaning.length() > 0) {
						   			return meaning;
								} else {
						   			return "Verbete não descrito.";
								}
							}
							inWord = !inWord;
						} else if (inWord) {
							entry = entry.concat(new String(inflated, i, 1));
						} else if (found) {
							// Meaning bytes are kept only after a match, and all other meanings
							// are skipped.
							meaning = meaning.concat(new String(inflated, i, 1));
						}
					}
					total_out = z.total_out;
				}
			} while (op == JZlib.Z_OK);

			// A matched meaning that has no terminating zero before the stream ends is still
			// returned.
			if (meaning.length() > 0) {
	   			return meaning;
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
