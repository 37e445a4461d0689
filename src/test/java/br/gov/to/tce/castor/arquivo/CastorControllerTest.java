/*
 * Exercises CastorController end to end against a local HTTP server launched from
 * stubs/CastorServidorStub.java as a separate JVM on port 80, with the class's temporary folder as
 * its object store. iniciar starts that process and waits until the port accepts a connection, and
 * parar kills it. gravarArquivoRecusado calls both itself to reach the unreachable-server case, so
 * later tests depend on it restarting the server. Tests write objects through the controller, then
 * read, delete or inspect them, either through the controller or directly as <uuid> and
 * <uuid>.headers files in the folder.
 */
package br.gov.to.tce.castor.arquivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.to.tce.castor.application.ApplicationException;
import br.gov.to.tce.castor.mainTeste.MainTeste;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimeType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs against the stand-in Castor server of stubs/, started on port 80 for this class. */
public class CastorControllerTest {

	/**
	 * Class-wide, so the server process and every test share one folder, and files a test leaves
	 * there remain for later tests.
	 */
	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static Process servidor;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Runs the single-file source with the current JDK's java launcher; inheritIO sends the
		// server's output to the test log.
		servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CastorServidorStub.java",
				"80", pasta.getRoot().getPath()).inheritIO().start();
		// Polls up to 300 times at 100 ms, about 30 seconds, and returns as soon as a TCP connect
		// succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("o stand-in do Castor não respondeu");
	}

	@AfterClass
	public static void parar() throws Exception {
		// waitFor blocks until the process exits, so a later iniciar does not race the old process
		// for port 80.
		servidor.destroy();
		servidor.waitFor();
	}

	private static ObjetoCastor objeto(byte[] dados) throws Exception {
		ObjetoCastor oc = new ObjetoCastor();
		oc.setMimeType(new MimeType("application/pdf"));
		oc.setNomeArquivo("Declaracao.pdf");
		oc.setBytes(dados);
		return oc;
	}

	/**
	 * Reads the private clienteCastor field by reflection, so this breaks if that field is renamed
	 * or changes type.
	 */
	private static boolean iniciado(CastorController castor) throws Exception {
		Field cliente = CastorController.class.getDeclaredField("clienteCastor");
		cliente.setAccessible(true);
		return ((com.caringo.client.ScspClient) cliente.get(castor)).isStarted();
	}

	@Test
	public void gravarECarregar() throws Exception {
		// Includes 0 and -1 so the round trip also covers bytes that are not printable text.
		byte[] dados = { 37, 80, 68, 70, 0, -1, 10 };
		// Repeats the round trip for both constructor flags, reading back through a separate
		// controller instance.
		for (boolean mutavel : new boolean[] { true, false }) {
			CastorController castor = new CastorController(mutavel);
			ObjetoCastor gravado = castor.gravarArquivo(objeto(dados));
			assertTrue(gravado.getUUID().matches("[0-9a-f]{32}"));
			assertEquals(201, gravado.getWcResponse().getHttpStatusCode());

			ObjetoCastor lido = new CastorController(mutavel).carregar(gravado.getUUID());
			assertArrayEquals(dados, lido.getBytes());
			assertEquals("application/pdf", lido.getMimeType().getBaseType());
			assertEquals("Declaracao.pdf", lido.getNomeArquivo());
			// The header text is expected as lower-cased 'name = value' lines ending in a newline,
			// hence the toLowerCase before matching.
			assertTrue(lido.getHeadersText().toLowerCase().contains("x-tce-meta-nomearquivo = declaracao.pdf\n"));
		}
	}

	@Test
	public void deletar() throws Exception {
		CastorController castor = new CastorController();
		ObjetoCastor gravado = castor.gravarArquivo(objeto(new byte[] { 1, 2, 3 }));
		castor.deletar(gravado);
		try {
			castor.carregar(gravado.getUUID());
			fail();
		} catch (FileNotFoundException e) {
			assertFalse(iniciado(castor));
		}
		try {
			// A second delete of the same object must also raise FileNotFoundException.
			castor.deletar(gravado);
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void gravarArquivoRecusado() throws Exception {
		CastorController castor = new CastorController();
		try {
			castor.gravarArquivo(null);
			fail();
		} catch (ApplicationException e) {
			assertEquals("Não é possível gravar um objetoCastor nulo!", e.getMessage());
		}
		ObjetoCastor comUUID = objeto(new byte[] { 1 });
		// Any preset UUID makes gravarArquivo refuse the object.
		comUUID.setUUID("baabf19257e687598c06d654bbac3f67");
		try {
			castor.gravarArquivo(comUUID);
			fail();
		} catch (ApplicationException e) {
			assertEquals("Não é possível gravar um arquivo com um UUID já definido!", e.getMessage());
		}
		// Com a pasta do stand-in fora do lugar, a gravação é recusada (503, sem Content-UUID).
		Path fora = Paths.get(pasta.getRoot().getPath() + "-fora");
		// With the folder moved away the server's file write fails, so it answers 503 without
		// Content-UUID, which the message reports as UUID null.
		Files.move(pasta.getRoot().toPath(), fora);
		try {
			castor.gravarArquivo(objeto(new byte[] { 1 }));
			fail();
		} catch (ApplicationException e) {
			assertTrue(e.getMessage().startsWith("Falha ao salvar o arquivo! Codigo de retorno:503.UUID :null"));
			assertFalse(iniciado(castor));
		} finally {
			// Restores the folder even when an assertion fails, since later tests and the server
			// need it.
			Files.move(fora, pasta.getRoot().toPath());
		}
		// With the server stopped the write cannot connect; the restart in finally keeps the
		// server up for the remaining tests.
		parar();
		try {
			castor.gravarArquivo(objeto(new byte[] { 1 }));
			fail();
		} catch (ApplicationException e) {
			assertTrue(e.getMessage().contains("Castor server"));
		} finally {
			iniciar();
		}
	}

	@Test
	public void mainTeste() throws Exception {
		File raiz = pasta.getRoot();
		// Seeds two objects straight into the folder: an empty body with a NomeArquivo meta
		// header, and a body of hex text with a Nome-Arquivo header.
		Files.write(new File(raiz, "baabf19257e687598c06d654bbac3f67").toPath(), new byte[0]);
		Files.write(new File(raiz, "baabf19257e687598c06d654bbac3f67.headers").toPath(),
				"X-Tce-Meta-NomeArquivo: remessa-original.zip\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(raiz, "614a14c3e72e391682a2223d07529ee9").toPath(),
				"48656c6c6f00ff".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(raiz, "614a14c3e72e391682a2223d07529ee9.headers").toPath(),
				"X-Tce-Meta-Nome-Arquivo: ola.bin\n".getBytes(StandardCharsets.UTF_8));
		File original = new File("D:\\spring\\remessa-original.zip");
		File decodificado = new File("D:\\spring\\ola.bin");

		PrintStream saidaOriginal = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true));
		try {
			MainTeste.main(new String[0]);
			// The new object's UUID is taken from the first output line made only of 32 lowercase
			// hex digits.
			Matcher m = Pattern.compile("(?m)^[0-9a-f]{32}$").matcher(saida.toString());
			assertTrue(saida.toString(), m.find());
			String novo = m.group();
			assertTrue(saida.toString().startsWith("true"));
			// That object's headers file, written by the server from the POST, must mention
			// remessa.zip.
			assertTrue(Util.lerArquivo(new File(raiz, novo + ".headers").getPath()).contains("remessa.zip"));
			assertArrayEquals(new byte[] { 'H', 'e', 'l', 'l', 'o', 0, -1 }, Files.readAllBytes(decodificado.toPath()));
		} finally {
			System.setOut(saidaOriginal);
			// Removes the files under D:\spring so a rerun does not find them already present.
			original.delete();
			decodificado.delete();
		}
	}
}
