/*
 * Holds the data of one stored object as CastorController moves it to and from its callers: UUID,
 * bytes, file name, mime type, headers, query args and the last write response. Headers and args
 * start as empty instances, and every other field starts null.
 */
package br.gov.to.tce.castor.arquivo;

import com.caringo.client.ScspHeader;
import com.caringo.client.ScspHeaders;
import com.caringo.client.ScspQueryArgs;
import com.caringo.client.ScspResponse;

import javax.activation.MimeType;

public class ObjetoCastor {


	
	private String UUID = null;
	private ScspHeaders headers = new ScspHeaders(); //Headers do objeto no castor
	private ScspQueryArgs args  = new ScspQueryArgs(); // Argumentos do objeto In/Out
	private byte [] bytes = null; // dados do objeto  
	private String nomeArquivo = null; //Nome do Arquivo
	
	/**
	 * Package-private, unlike the other fields; gravarArquivo reads its base type for the
	 * Content-type header, so it must be set before a write.
	 */
	MimeType mimeType=null;
	
	/**
	 * Set only by a successful gravarArquivo and stays null on objects that were only loaded.
	 */
	private ScspResponse wcResponse=null;
	
	public ObjetoCastor(String uuid) {
		super();
		UUID = uuid;
	}


	public ObjetoCastor() {
		super();
	}
	
	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	
	
	public ScspQueryArgs getArgs() {
		return args;
	}


	public void setArgs(ScspQueryArgs args) {
		this.args = args;
	}


	
	public byte[] getBytes() {
		return bytes;
	}


	public void setBytes(byte [] bytes) {
		this.bytes = bytes;
	}


	public void setHeaders(ScspHeaders headers) {
		this.headers = headers;
	}

	public MimeType getMimeType() {
		return mimeType;
	}


	public void setMimeType(MimeType mimeType) {
		this.mimeType = mimeType;
	}
	
	

	public String getNomeArquivo() {
		return nomeArquivo;
	}


	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}


	/**
	 * Produces one "name = value" line per header, each ending in a newline, in toHeaderList
	 * order, and an empty string when there are no headers.
	 */
	public String getHeadersText() {
		StringBuffer b = new StringBuffer();
		
		for (ScspHeader h : headers.toHeaderList()) {
			b.append(h.getName()).append(" = ").append(h.getValue()).append("\n");
		}
	
		return b.toString();
	}

	
	public ScspHeaders getHeaders() {
		return headers;
	}


	public ScspResponse getWcResponse() {
		return wcResponse;
	}


	public void setWcResponse(ScspResponse wcResponse) {
		this.wcResponse = wcResponse;
	}



	
}
