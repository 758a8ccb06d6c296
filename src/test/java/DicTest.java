/*
 * Each test starts the Dic midlet in MicroEmulator's headless mode and waits for its search box.
 * It then presses commands by calling commandAction directly and polls the display until the
 * screen changes, since the midlet switches screens on its own threads. The search helpers also
 * wait for the "Aguarde..." canvas to queue a new runner, so they return the result screen and not
 * the wait screen. The tests check prefix search, paging through "--(Mais)--", the meaning and
 * about alerts, error alerts, and a generated data file that is large or truncated.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Dic in MicroEmulator's headless mode and drives it through its own commands and screens,
 * on the shipped data files.
 */
public class DicTest {
	Dic dic;

	@Before
	public void start() throws Exception {
		// Loading the midlet with the system class loader lets the test cast it to Dic and read
		// its fields; a separate loader's Dic class would make that cast fail.
		Headless.main(new String[] {"--appclassloader", "system", "Dic"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Dic);
		dic = (Dic) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> dic.display.getCurrent() == dic.tfFind);
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about five seconds, then checks once more, so a hang
		// fails the test instead of blocking it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
		if (!done.getAsBoolean()) throw new AssertionError("tempo esgotado");
	}

	/** Returns the screen that the display shows once it has left d. */
	Displayable after(Displayable d) throws InterruptedException {
		waitFor(() -> dic.display.getCurrent() != d);
		return dic.display.getCurrent();
	}

	/**
	 * Fits only commands that replace d; a command that leaves d showing ends in the timeout
	 * error.
	 */
	Displayable command(Command c, Displayable d) throws InterruptedException {
		dic.commandAction(c, d);
		return after(d);
	}

	/** Gives c, waits for the "Aguarde..." canvas to queue a FindRunner, and returns what it shows. */
	Displayable search(Command c, Displayable d) throws InterruptedException {
		// Waiting for runFind to change proves the canvas has taken over and queued its search, so
		// the later wait on the canvas returns the result, not d or the wait screen.
		Object runner = dic.canvasFind.runFind;
		dic.commandAction(c, d);
		waitFor(() -> dic.canvasFind.runFind != runner);
		return after(dic.canvasFind);
	}

	Displayable find(String text) throws InterruptedException {
		dic.tfFind.setString(text);
		return search(dic.cmDo, dic.tfFind);
	}

	Displayable see(String entry) throws InterruptedException {
		// indexOf gives -1 for a text not in the list.
		dic.lsWord.setSelectedIndex(entries().indexOf(entry), true);
		return search(dic.cmSee, dic.lsWord);
	}

	List<String> entries() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < dic.lsWord.size(); i++) l.add(dic.lsWord.getString(i));
		return l;
	}

	static String alert(Displayable d) {
		return ((Alert) d).getTitle() + ": " + ((Alert) d).getString();
	}

	@Test
	public void startShowsTheSearchBox() {
		assertEquals("Procurar", dic.tfFind.getTitle());
		assertEquals("a", dic.tfFind.getString());
	}

	@Test
	public void searchListsTheEntriesThatStartWithTheTextIgnoringCase() throws Exception {
		// The uppercase "CA" still matches the lowercase entries.
		assertSame(dic.lsWord, find("CA"));
		assertEquals(Arrays.asList("cabeça", "cabelo", "cabra", "caderno", "café", "caixa", "calor", "cama",
			"caminho", "campo", "canção", "caneta", "casa", "castelo", "cavalo"), entries());
	}

	@Test
	public void seeShowsTheMeaningWithItsAccents() throws Exception {
		find("caf");
		assertEquals("Significado: Bebida escura feita com grãos torrados e moídos.", alert(see("café")));
	}

	@Test
	public void aFullPageEndsWithMaisAndMaisListsTheEntriesThatFollow() throws Exception {
		find("c");
		List<String> page = entries();
		// 30 entries plus the "--(Mais)--" item make 31.
		assertEquals(31, page.size());
		assertEquals("cozinha", page.get(29));
		assertEquals("--(Mais)--", page.get(30));
		assertSame(dic.lsWord, see("--(Mais)--"));
		// The next page resumes right after "cozinha".
		assertEquals(Arrays.asList("criança", "cruz", "cuidado", "cultura", "curva"), entries());
	}

	@Test
	public void procurarGoesBackToTheSearchBox() throws Exception {
		find("b");
		assertSame(dic.tfFind, command(dic.cmFind, dic.lsWord));
	}

	@Test
	public void sobreShowsTheAboutAlert() throws Exception {
		find("b");
		assertTrue(alert(command(dic.cmAbout, dic.lsWord)).startsWith("Dic 1.1: Desenvolvido por "));
	}

	@Test
	public void sairEndsTheMidlet() throws Exception {
		dic.commandAction(dic.cmExit, dic.tfFind);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != dic);
	}

	@Test
	public void badTextsAreRefused() throws Exception {
		dic.tfFind.setString("");
		assertEquals("Erro: Verbete inválido (não pode ser vazio).", alert(command(dic.cmDo, dic.tfFind)));
		dic.tfFind.setString("1a");
		assertEquals("Erro: Verbete inválido (não pode começar com números, símbolos ou espaço).",
			alert(command(dic.cmDo, dic.tfFind)));
		// "cx" passes both text checks but matches no entry.
		assertEquals("Erro: Verbete não localizado.", alert(find("cx")));
	}

	@Test
	public void maisAfterTheLastEntryHasNothingMore() throws Exception {
		find("a");
		// A full first page, so "--(Mais)--" is present even though nothing follows it.
		assertEquals(31, entries().size());
		assertEquals("Erro: Não há mais itens na lista.", alert(see("--(Mais)--")));
	}

	/**
	 * A y data file, put before the shipped one on the class path, with 4000 random entries and then
	 * "yz", so "yz" lies past the first 32000 compressed bytes; cut in half, it is truncated.
	 */
	@Test
	public void aLargeDataFileIsReadWholeAndATruncatedOneGivesAnError() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream zip = new DeflaterOutputStream(data);
		// The fixed seed makes the file the same on every run; nextInt(25) gives 'a' to 'y', so
		// every random word is 21 letters, never "yz", and sorts before it.
		Random r = new Random(1);
		for (int i = 0; i < 4000; i++) {
			zip.write('y');
			for (int j = 0; j < 20; j++) zip.write('a' + r.nextInt(25));
			// Each record is the word, a NUL byte, the meaning and another NUL byte, in
			// ISO-8859-1.
			zip.write("\0Palavra.\0".getBytes("ISO-8859-1"));
		}
		zip.write("yz\0Fim da lista.\0".getBytes("ISO-8859-1"));
		zip.close();
		File f = new File("target/test-classes/dats/dic-y.dat");
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(data.toByteArray());
			out.close();
			// Guards the premise that "yz" lies beyond the first 32000 compressed bytes.
			assertTrue(f.length() > 32000);
			assertSame(dic.lsWord, find("yz"));
			assertEquals(Arrays.asList("yz"), entries());
			assertEquals("Significado: Fim da lista.", alert(see("yz")));

			out = new FileOutputStream(f);
			// Half the compressed bytes leave the deflate stream cut off before its end.
			out.write(data.toByteArray(), 0, data.size() / 2);
			out.close();
			find("yz");
			// Here the error appears as the last list item, not as an alert.
			assertEquals("Erro de descompressão", entries().get(entries().size() - 1));
		} finally {
			// Deleting the file lets later tests read the shipped y data again.
			f.delete();
		}
	}
}
