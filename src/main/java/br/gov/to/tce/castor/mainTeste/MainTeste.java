/*
 * Exercises a file-storage controller by hand: loading stored objects by identifier, turning local
 * files into storable objects, storing them, printing the returned UUID and writing loaded
 * contents back to disk. Any exception is caught and only printed, so a failure skips the
 * remaining steps of that method.
 */
package br.gov.to.tce.castor.mainTeste;

import br.gov.to.tce.castor.arquivo.CastorController;
import br.gov.to.tce.castor.arquivo.ObjetoCastor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class MainTeste {

	public static void main(String[] args) {
		
		System.out.println(Arrays.asList("1","2","3","4","5","6","7","8").contains("5"));
		CastorController castor 	= new CastorController();
		File arquivoFisico 			= null;
		
		try {

			
			ObjetoCastor objeto = castor.carregar("baabf19257e687598c06d654bbac3f67");
	
			arquivoFisico 			= new File("D:\\spring\\"+objeto.getNomeArquivo());
			// Creates the file empty when it is absent, so the conversion below reads whatever
			// that path already holds.
			arquivoFisico.createNewFile();
			objeto  = castor.ArquivoParaObjetoCastor(arquivoFisico);
			// The name is set after conversion and before storing, so the stored object carries
			// "remessa.zip".
			objeto.setNomeArquivo("remessa.zip");
			objeto  = castor.gravarArquivo(objeto);
			System.out.println(objeto.getUUID());
			
			
			
			ObjetoCastor o = castor.carregar("614a14c3e72e391682a2223d07529ee9");  
			try (FileOutputStream fileOuputStream = new FileOutputStream("D:\\spring\\" + o.getNomeArquivo())) {
				// Here the stored bytes are read as hex text and decoded, e.g. characters "4142"
				// become bytes 0x41 0x42.
				fileOuputStream.write(Hex.decodeHex(new String(o.getBytes()).toCharArray()));
			}
			File f = new File("C:\\"+o.getNomeArquivo());        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	public void main2(String[] args){
		
		CastorController c = new CastorController();
		// Set before any call, so each later call on this controller sees it false.
		c.isMutable  = false;	  		
  		
  		// uuid é uma string como essa >> "e4336d8b95a2e37d27273408ed401680"
  		  		
  		try {
			 
 			c.deletar(new ObjetoCastor("45c368d4a15550700a00ba11dd0c9855"));
  			
  			File arquivoFisico = new File("c:\\pub\\Declaracao.pdf");             
  			ObjetoCastor oc = c.ArquivoParaObjetoCastor(arquivoFisico);
  			oc.setNomeArquivo("Declaracao.pdf");   			
  			oc = c.gravarArquivo(oc);  			
  			
  			System.out.println(oc.getUUID());
  			
  			ObjetoCastor o = c.carregar("e4336d8b95a2e37d27273408ed401680");
  			
  			try (FileOutputStream fileOuputStream = new FileOutputStream("C:\\" + o.getNomeArquivo())) {
  				// Unlike main, these bytes are written raw, without hex decoding.
  				fileOuputStream.write(o.getBytes());
  			}
  			
  			File f = new File("C:\\"+o.getNomeArquivo());
  			// Removes the copy just written above.
  			f.delete();
  			
  			
   		} 
  		
  		catch (Exception e) {
  			System.out.println(e.getMessage());
			e.printStackTrace();
			
		}
	}

}
