/*
 * Stores, reads and deletes whole objects on a storage server through one ScspClient built per
 * instance against a single configured host. Each operation starts the client, makes one call,
 * stops the client and turns the HTTP status into a result. A write needs 201 and then sets the
 * returned UUID on the ObjetoCastor; a 404 on read or delete becomes FileNotFoundException; a 500,
 * another failed write status or a client exception becomes ApplicationException. The isMutable
 * flag picks the mutable or immutable variant of each call. The public argsRequest and
 * headersRequest fields are shared by writes and reads, and gravarArquivo replaces headersRequest
 * each time, so a later carregar sends the headers of the last write.
 */
package br.gov.to.tce.castor.arquivo;

import br.gov.to.tce.castor.application.ApplicationException;
import br.gov.to.tce.castor.config.Configuracao;

import com.caringo.client.ScspClient;
import com.caringo.client.ScspExecutionException;
import com.caringo.client.ScspHeader;
import com.caringo.client.ScspHeaders;
import com.caringo.client.ScspQueryArgs;
import com.caringo.client.ScspResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.apache.commons.io.IOUtils;

public class CastorController {

	/**
	 * Built by configureServer in each constructor, then started before and stopped after each
	 * request.
	 */
	private ScspClient clienteCastor;

	/**
	 * Shared query arguments sent with every write and read; carregar also stores this same
	 * instance on the loaded object, so a change made through either reference is seen by both.
	 */
	public ScspQueryArgs argsRequest = new ScspQueryArgs();

	/**
	 * Headers sent with reads and writes; gravarArquivo replaces it with a new set holding the
	 * object's headers plus content type and file name, and that set stays here afterwards.
	 */
	public ScspHeaders headersRequest = new ScspHeaders();

	/**
	 * True by default, which selects the mutable variant of write, read and delete; false selects
	 * the immutable one.
	 */
	public boolean isMutable = true;

	/**
	 * Builds a new client for the one host in the configuration, replacing any earlier client on
	 * this instance.
	 */
	private void configureServer() {

		String[] hosts = new String[] { Configuracao._servidor1 };
		// hosts, port, maxConnectionPoolSize, maxRetries, connectionTimeout, poolTimeout,
		// locatorRetryTimeout
		clienteCastor = new ScspClient(hosts, 80, 4, 4, 120, 300, 300);

	}

	public CastorController() {
		configureServer();
	}

	/**
	 * Fixes the mode at construction; it changes later only if the public field is reassigned.
	 */
	public CastorController(boolean isMutable) {
		configureServer();
		this.isMutable = isMutable;
	}

	/**
	 * Uploads the object's bytes as a new stored object and returns the same instance with UUID
	 * and raw response set. The object must be non-null and its UUID null or empty, because the
	 * server assigns the UUID: a UUID of "" passes, while "abc" is refused.
	 */
	public ObjetoCastor gravarArquivo(ObjetoCastor objetoCastor) throws ApplicationException {

		if (objetoCastor == null) {
			throw new ApplicationException("Não é possível gravar um objetoCastor nulo!");
		}

		if (objetoCastor.getUUID() != null && !objetoCastor.getUUID().isEmpty()) {
			throw new ApplicationException("Não é possível gravar um arquivo com um UUID já definido!");
		}

		ScspResponse wcResponse;

		// A new header set per write keeps headers from an earlier call out of this request.
		headersRequest = new ScspHeaders();

		if (objetoCastor.getHeaders() != null) {
			headersRequest.addAll(objetoCastor.getHeaders());
		}

		// Only the base type is sent, so a mime type of "text/plain; charset=UTF-8" is written as
		// "text/plain".
		headersRequest.addValue("Content-type", objetoCastor.getMimeType().getBaseType());

		headersRequest.addValue("X-Tce-Meta-NomeArquivo", objetoCastor.getNomeArquivo());

		// Stream and declared length both come from the same byte array, so the length always
		// matches the body.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(objetoCastor.getBytes());

		try {
			clienteCastor.start();
			if (isMutable) {
				wcResponse = clienteCastor.writeMutable("", inputStream, objetoCastor.getBytes().length, argsRequest,
						headersRequest);
			} else {
				wcResponse = clienteCastor.write("", inputStream, objetoCastor.getBytes().length, argsRequest,
						headersRequest);
			}

			// The 500 gets its own message here; ApplicationException is not an IOException, so it
			// leaves the method without passing through the catch blocks below.
			if (wcResponse.getHttpStatusCode() == 500) {
				clienteCastor.stop();
				throw new ApplicationException("Ocorreu um erro interno no servidor castor!(500)");
			}

		} catch (ScspExecutionException e) {
			clienteCastor.stop();
			// The client's exception is rewrapped with its own stack trace, so the trace points at
			// the failing client call rather than at this line.
			ApplicationException ax = new ApplicationException(
					"Tempo limite de conexão excedido ao tentar se conectar ao Castor server.("
							.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		} catch (IOException e) {
			clienteCastor.stop();
			ApplicationException ax = new ApplicationException("Não foi possivel se conectar ao Castor server.("
					.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		}

		// Read before the status check so the failure message can include it; null when the
		// response has no Content-UUID header.
		String uuid = wcResponse.getResponseHeaders().containsName("Content-UUID")
				? wcResponse.getResponseHeaders().getHeaderValues("Content-UUID").get(0) : null;

		// Only 201 counts as success; any other status, such as 200 or 404, fails with the code,
		// UUID and full response in the message.
		if (wcResponse.getHttpStatusCode() != 201) {
			clienteCastor.stop();
			throw new ApplicationException("Falha ao salvar o arquivo! Codigo de retorno:"
					+ wcResponse.getHttpStatusCode() + ".UUID :" + uuid + " \nresponse:\n" + wcResponse);
		}

		clienteCastor.stop();
		// Once the UUID is set, passing the same object to gravarArquivo again is refused by the
		// check at the top.
		objetoCastor.setUUID(uuid);
		objetoCastor.setWcResponse(wcResponse);
		return objetoCastor;

	}

	/**
	 * Builds an empty object holding only the UUID and delegates, so the result carries only what
	 * the read fills in.
	 */
	public ObjetoCastor carregar(String uuid) throws ApplicationException, FileNotFoundException {

		ObjetoCastor o = new ObjetoCastor();
		o.setUUID(uuid);
		return carregar(o);

	}

	/**
	 * Removes the stored object by UUID, sending new empty args and headers instead of the shared
	 * fields. A 404 becomes FileNotFoundException, a 500 becomes ApplicationException, and any
	 * other status returns normally.
	 */
	public void deletar(ObjetoCastor arquivo) throws ApplicationException, FileNotFoundException {
		try {
			clienteCastor.start();
			ScspResponse dcResponse;
			if (isMutable) {
				dcResponse = clienteCastor.deleteMutable("", arquivo.getUUID(), new ScspQueryArgs(),
						new ScspHeaders());
			} else {
				dcResponse = clienteCastor.delete("", arquivo.getUUID(), new ScspQueryArgs(),
						new ScspHeaders());
			}

			// The client is stopped before the status checks, so the 404 and 500 throws below need
			// no cleanup of their own.
			clienteCastor.stop();
			if (dcResponse.getHttpStatusCode() == 404)
				throw new FileNotFoundException("Arquivo não encontrado no servidor Castor ou ja foi removido!");

			if (dcResponse.getHttpStatusCode() == 500)
				throw new ApplicationException("Ocorreu um erro interno no servidor castor!(500)");

		} catch (ScspExecutionException e) {
			clienteCastor.stop();
			ApplicationException ax = new ApplicationException(
					"Tempo limite de conexão excedido ao tentar se conectar ao Castor server.("
							.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must come before the
			// IOException one or a 404 would be reported as a connection failure.
			throw e;
		} catch (IOException e) {
			clienteCastor.stop();
			ApplicationException ax = new ApplicationException("Não foi possivel se conectar ao Castor server.("
					.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		}

	}

	/**
	 * Downloads the object named by arquivo's UUID into memory and fills in headers, bytes, args,
	 * mime type and file name on the same instance, which is returned.
	 */
	public ObjetoCastor carregar(ObjetoCastor arquivo) throws ApplicationException, FileNotFoundException {

		ScspResponse r;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			clienteCastor.start();

			if (isMutable) {
				r = clienteCastor.readMutable("", arquivo.getUUID(), outputStream, argsRequest,
						headersRequest);

			} else {
				r = clienteCastor.read("", arquivo.getUUID(), outputStream, argsRequest, headersRequest);
			}

			clienteCastor.stop();
			if (r.getHttpStatusCode() == 404)
				throw new FileNotFoundException("Arquivo não encontrado no servidor Castor!");

			if (r.getHttpStatusCode() == 500) {
				throw new ApplicationException("Ocorreu um erro interno no servidor castor!(500)");
			}
			// Any status other than 404 and 500 reaches this point, and the object is filled from
			// whatever body and headers came back.
			arquivo.setHeaders(r.getResponseHeaders());
			arquivo.setBytes(outputStream.toByteArray());
			arquivo.setArgs(argsRequest);
			// The lookup ignores case, so the "Content-type" written by gravarArquivo is found as
			// "Content-Type"; if the header is absent, any mime type already on the object stays.
			ScspHeader header = getAtributoHeader("Content-Type", r.getResponseHeaders());
			if (header != null)
				arquivo.setMimeType(new MimeType(header.getValue()));
			// aceita o nome do arquivo gravado como NomeArquivo ou Nome-Arquivo
			header = (getAtributoHeader("X-Tce-Meta-NomeArquivo", r.getResponseHeaders()) == null)
					? getAtributoHeader("X-Tce-Meta-Nome-Arquivo", r.getResponseHeaders())
					: getAtributoHeader("X-Tce-Meta-NomeArquivo", r.getResponseHeaders());
			// When both name headers are present, NomeArquivo wins; when neither is, the object
			// keeps its current name.
			if (header != null)
				arquivo.setNomeArquivo(header.getValue());
			return arquivo;
		} catch (ScspExecutionException e) {
			clienteCastor.stop();
			ApplicationException ax = new ApplicationException(
					"Tempo limite de conexão excedido ao tentar se conectar ao Castor server.("
							.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			clienteCastor.stop();
			ApplicationException ax = new ApplicationException("Não foi possivel se conectar ao Castor server.("
					.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		} catch (MimeTypeParseException e) {
			// No stop here: the client was already stopped before the Content-Type parse that
			// throws this.
			ApplicationException ax = new ApplicationException(
					"Tipo Mime não identificado/Declarado no arquivo do Castor.("
							.concat(e.getLocalizedMessage()).concat(")"));
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		}
	}

	/**
	 * Scans the headers in list order, ignoring case, and returns the first one with the name, or
	 * null if none matches.
	 */
	public ScspHeader getAtributoHeader(String header, ScspHeaders headers) {

		for (ScspHeader h : headers.toHeaderList()) {
			if (h.getName().equalsIgnoreCase(header))
				return h;
		}
		return null;
	}

	/**
	 * Builds an unsaved object from a local file: mime type from Util.detectar, name from the file
	 * name, and bytes from reading the whole file into memory. The UUID stays null, so the result
	 * can go straight to gravarArquivo.
	 */
	public ObjetoCastor ArquivoParaObjetoCastor(File arquivoFisico)
			throws ApplicationException, MimeTypeParseException, FileNotFoundException {
		ObjetoCastor oc = new ObjetoCastor();

		oc.setMimeType(Util.detectar(arquivoFisico));
		oc.setNomeArquivo(arquivoFisico.getName());
		try (FileInputStream fis = new FileInputStream(arquivoFisico)) {
			oc.setBytes(IOUtils.toByteArray(fis));
			arquivoFisico = null;
		} catch (FileNotFoundException e) {
			// Failures to open and to read the file are both turned into ApplicationException, and
			// each keeps the original stack trace.
			ApplicationException ax = new ApplicationException("Arquivo não encontrado!");
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		} catch (IOException e) {
			ApplicationException ax = new ApplicationException(
					"Falha ao tentar ler o arquivo! Verifique se o usuario possui permissões para ler e tente novamente.");
			ax.setStackTrace(e.getStackTrace());
			throw ax;
		}

		return oc;

	}

}
