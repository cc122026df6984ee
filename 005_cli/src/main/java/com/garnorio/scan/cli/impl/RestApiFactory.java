/*
 * Builds the REST clients the scan CLI uses to reach the server. The constructor creates one
 * RestTemplate backed by Apache HttpClient, using JVM proxy settings and optional proxy
 * credentials, and every client the factory returns shares it. getScannerApi and getAuthApi check
 * host and port before building their client. getAuthenticatedScannerApi combines both clients for
 * the same server address with the given credentials.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.client.ScannerRestClient;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.authentication.client.AuthRestClient;
import com.garnorio.scan.cli.scanner.impl.AuthenticatedScannerApi;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestApiFactory {

	private final RestTemplate restTemplate;

	public RestApiFactory() {
		// Defaults to a client that keeps content compression enabled.
		this(true);
	}

	public RestApiFactory(final boolean compressingClient) {
		restTemplate = restTemplate(compressingClient);
	}

	// Create rest template for communication, taking default proxy settings from system properties
	private RestTemplate restTemplate(final boolean compressingClient) {
		final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// useSystemProperties makes the client honour standard JVM properties such as
		// http.proxyHost and the SSL settings.
		httpClientBuilder.useSystemProperties();
		if (!compressingClient) {
			httpClientBuilder.disableContentCompression();
		}

		// register proxy credentials provider
		final String proxyUsername = System.getProperty("http.proxyUser", "");
		// Proxy credentials are registered only when http.proxyUser is non-blank; host and port
		// fall back from the http.* to the https.* properties.
		if (StringUtils.isNotBlank(proxyUsername)) {
			final CredentialsProvider credsProvider = new BasicCredentialsProvider();
			final String proxyPassword = System.getProperty("http.proxyPassword", "");
			final String proxyHost = System.getProperty("http.proxyHost", System.getProperty("https.proxyHost", ""));
			final String proxyPortStr = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort", ""));

			// Integer.decode accepts decimal, 0x hexadecimal or leading-zero octal text, so "3128"
			// gives 3128; empty or non-numeric text throws NumberFormatException.
			final Integer proxyPort = Integer.decode(proxyPortStr);
			credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyUsername, proxyPassword));

			httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
		}

		final HttpClient httpClient = httpClientBuilder.build();
		final HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
		// A read timeout of 0 means no limit, so slow server responses are waited for
		// indefinitely.
		httpRequestFactory.setReadTimeout(0);
		final RestTemplate rt = new RestTemplate(httpRequestFactory);

		configureJacksonJson(rt);
		return rt;
	}

	public IScannerClient getAuthenticatedScannerApi(final String scheme, final String host, final String port, final String serverContext,
			final String username, final String password) {
		return new AuthenticatedScannerApi(getScannerApi(scheme, host, port, serverContext), getAuthApi(scheme, host, port, serverContext),
				username, password);
	}

	public IScannerClient getScannerApi(final String scheme, final String host, final String port, final String serverContext) {
		// Validation runs before Integer.valueOf; a digits-only port beyond int range, such as
		// "99999999999", passes the check and then throws NumberFormatException.
		validateInput(host, port);
		return new ScannerRestClient(scheme, host, Integer.valueOf(port), serverContext, restTemplate);
	}

	public IAuthApi getAuthApi(final String scheme, final String host, final String port, final String serverContext) {
		validateInput(host, port);
		return new AuthRestClient(scheme, host, Integer.valueOf(port), serverContext, restTemplate);
	}

	/**
	 * Requires a non-empty host and a port made only of digits; a sign, spaces or an empty port
	 * are rejected with IllegalArgumentException.
	 */
	private void validateInput(final String host, final String port) {
		if ((host == null) || "".equals(host)) {
			throw new IllegalArgumentException("Missing host value.");
		}

		if ((port == null) || "".equals(port)) {
			throw new IllegalArgumentException("Missing port value.");
		}

		if (!port.matches("[0-9]+")) {
			throw new IllegalArgumentException("Port is not numeric.");
		}
	}

	private void configureJacksonJson(final RestTemplate tmpl) {
		// Applies the shared JsonUtil settings to the ObjectMapper of every Jackson converter the
		// template registered, so all clients built here read and write JSON the same way.
		for (final HttpMessageConverter<?> item : tmpl.getMessageConverters()) {
			if (item instanceof MappingJackson2HttpMessageConverter) {
				// configure shared Jackson object mapper for all Rest services to use
				JsonUtil.configureJacksonJson(((MappingJackson2HttpMessageConverter) item).getObjectMapper());
			}
		}
	}

}
