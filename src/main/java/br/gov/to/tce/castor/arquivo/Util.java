/*
 * Static helpers for detecting a mime type from a bundled type table, reading whole files and
 * classpath resources into strings, printing lists and applying input masks. detectar loads its
 * table through lerRecurso and wraps any read failure as ApplicationException. Because the class
 * extends FileUtils, those static methods can also be called through Util.
 */
package br.gov.to.tce.castor.arquivo;

import br.gov.to.tce.castor.application.ApplicationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;
import javax.swing.text.MaskFormatter;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Util extends FileUtils {


    /**
     * Creates a new type map on each call, adds the entries from the bundled resource, then
     * matches the file by its name only, without reading its contents. A name whose extension has
     * no entry gets the map's default, application/octet-stream.
     */
    public static MimeType detectar(File arquivo) throws MimeTypeParseException, ApplicationException, FileNotFoundException {
	    MimetypesFileTypeMap mftm = new MimetypesFileTypeMap();
	    try {
	    	mftm.addMimeTypes(lerRecurso(Util.class,"/br/gov/to/tce/castor/resources/mimeTypes.default", StandardCharsets.UTF_8));
			
	    } catch (IOException e) {
	    	ApplicationException ax = new ApplicationException("Não foi possivel encontrar o arquivo de configuração de Tipos no projeto.("
					.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		}
	    String mimeType = mftm.getContentType(arquivo);
		return new MimeType(mimeType);
	}

    public static String lerArquivo(String caminho, Charset encoding) throws IOException, FileNotFoundException {
  	  byte[] encoded = Files.readAllBytes(Paths.get(caminho));
  	  return new String(encoded, encoding);
  	}

    /**
     * Same as the overload above, with the charset fixed to UTF-8.
     */
    public static String lerArquivo(String caminho) throws IOException, FileNotFoundException {
    	  byte[] encoded = Files.readAllBytes(Paths.get(caminho));
    	  return new String(encoded, Charsets.UTF_8);
    	}
    
    /**
     * The existence check goes through c, while the URI and the content are looked up through
     * Util.class. The content is read as a stream, so this also works for resources inside a jar.
     */
    public static String lerRecurso(Class c,String caminhoRecurso,Charset charset) throws IOException, FileNotFoundException {
        try {
        	if(c.getResource(caminhoRecurso)==null)
        		throw new FileNotFoundException("Arquivo/Recurso não foi encontrado! ("+caminhoRecurso+")");
        	
			URI uri = Util.class.getResource(caminhoRecurso).toURI();
			
			// The URI is used only for this print; a URISyntaxException while building it becomes
			// FileNotFoundException.
			System.out.println(uri);
			
	        try (InputStream is = Util.class.getResourceAsStream(caminhoRecurso)) {
	        	byte[] targetArray = IOUtils.toByteArray(is);
	        	return new String(targetArray, charset);
	        }
		} catch (URISyntaxException e) {
			throw new FileNotFoundException(e.getLocalizedMessage());
		}
    }
    
    /**
     * Turns the resource URL into a File and reads it as UTF-8, so it works only when the resource
     * is a plain file on disk. A jar URI makes the File constructor throw, and the catch below
     * turns that, like any other failure, into FileNotFoundException.
     */
    public static String lerRecurso(Class c,String caminhoRecurso) throws IOException, FileNotFoundException {
        File file = null;
		try {
			if(c.getResource(caminhoRecurso)==null)
        		throw new FileNotFoundException("Arquivo/Recurso não foi encontrado! ("+caminhoRecurso+")");
			file = new File(c.getResource(caminhoRecurso).toURI());
		} catch (Exception e) {
			throw new FileNotFoundException(e.getLocalizedMessage());
		} 
    
    	return lerArquivo( file.getAbsolutePath(), Charsets.UTF_8);
    }
    
    public static void printList(List<String> dados) {

		// Prints nothing for a null or empty list, otherwise one element per line.
		if (dados == null || dados.isEmpty())
			return;

		for (String l : dados) {
			System.out.println(l);
		}
	}
    
    /**
     * Literals are not expected in the value, so the input holds only the characters that fill the
     * placeholders. For example, mask "###.###" with text "123456" returns "123.456", and text
     * that does not fit the mask throws ParseException.
     */
    public static String formatarString(String texto, String mascara) throws ParseException {

		MaskFormatter mf = new MaskFormatter(mascara);
		mf.setValueContainsLiteralCharacters(false);

		return mf.valueToString(texto);

	}

   
}
