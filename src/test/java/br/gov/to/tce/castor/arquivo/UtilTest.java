/*
 * Checks the static helpers of Util and CastorController.ArquivoParaObjetoCastor, using files in a
 * per-test temporary folder and a MIME table read from the classpath. The tests that redirect
 * System.out restore it in finally, so a failure does not swallow later output.
 */
package br.gov.to.tce.castor.arquivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.to.tce.castor.application.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	/**
	 * Resource holding the MIME table; the lines checked below have the form 'type extension'.
	 */
	private static final String TABELA = "/br/gov/to/tce/castor/resources/mimeTypes.default";

	/**
	 * Per-test folder, unlike the class rule in CastorControllerTest, so each test starts with it
	 * empty.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void arquivoParaObjetoCastor() throws Exception {
		File arquivo = pasta.newFile("Declaracao.pdf");
		byte[] dados = { 37, 80, 68, 70, 0, -1, 10 };
		Files.write(arquivo.toPath(), dados);

		ObjetoCastor oc = new CastorController().ArquivoParaObjetoCastor(arquivo);

		// For a file named .pdf holding these bytes, the type must come out as application/pdf.
		assertEquals("application/pdf", oc.getMimeType().getBaseType());
		assertEquals("Declaracao.pdf", oc.getNomeArquivo());
		assertArrayEquals(dados, oc.getBytes());
	}

	@Test
	public void arquivoParaObjetoCastorSemArquivo() throws Exception {
		try {
			// A missing file is reported as ApplicationException with this exact message, not as
			// an I/O exception.
			new CastorController().ArquivoParaObjetoCastor(new File(pasta.getRoot(), "falta.zip"));
			fail();
		} catch (ApplicationException e) {
			assertEquals("Arquivo não encontrado!", e.getMessage());
		}
	}

	@Test
	public void lerArquivoELerRecurso() throws Exception {
		File arquivo = pasta.newFile("texto.txt");
		// ISO-8859-1 stores ç and ã as one byte each, so the string only comes back intact when
		// read with that same charset.
		Files.write(arquivo.toPath(), "ação".getBytes(StandardCharsets.ISO_8859_1));

		assertEquals("ação", Util.lerArquivo(arquivo.getPath(), StandardCharsets.ISO_8859_1));
		Files.write(arquivo.toPath(), "ação".getBytes(StandardCharsets.UTF_8));
		// The one-argument form is expected to decode UTF-8, so the file is rewritten in that
		// encoding first.
		assertEquals("ação", Util.lerArquivo(arquivo.getPath()));

		assertTrue(Util.lerRecurso(Util.class, TABELA).contains("application/pdf pdf"));
		assertTrue(Util.lerRecurso(Util.class, TABELA, StandardCharsets.UTF_8).contains("application/zip zip"));
	}

	@Test
	public void lerRecursoAusente() throws Exception {
		try {
			Util.lerRecurso(Util.class, "/nao/existe.txt");
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			Util.lerRecurso(Util.class, "/nao/existe.txt", StandardCharsets.UTF_8);
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void formatarString() throws Exception {
		// Each # takes the next input character and other pattern characters are copied: 8 digits
		// fill 5 plus 3 slots around the dash.
		assertEquals("12345-678", Util.formatarString("12345678", "#####-###"));
	}

	@Test
	public void printList() {
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true));
		try {
			Util.printList(Arrays.asList("a", "b"));
			// A null list must print nothing and not throw, so the captured output is exactly the
			// two lines.
			Util.printList(null);
		} finally {
			System.setOut(original);
		}
		// Compared after System.out is restored, so a failure message reaches the real console.
		assertEquals("a" + System.lineSeparator() + "b" + System.lineSeparator(), saida.toString());
	}
}
