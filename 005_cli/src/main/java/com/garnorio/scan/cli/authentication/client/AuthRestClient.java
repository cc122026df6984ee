/*
 * Logs in to a server by posting a form to its Spring Security check endpoint and reports whether
 * the login worked. The constructor fixes scheme, host, port and context once. authenticate builds
 * the URL from them on each call and sends the form through the given RestTemplate. It maps the
 * outcome to true, false or a ScanCliException.
 */
package com.garnorio.scan.cli.authentication.client;

import com.garnorio.core.rest.exception.RestException;
import com.garnorio.scan.cli.authentication.api.IAuthApi;
import com.garnorio.scan.cli.exception.ScanCliException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class AuthRestClient implements IAuthApi {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final RestOperations restTemplate;

	private final String host;

	private final int port;

	private final String scheme;

	private final String context;

	public AuthRestClient(final String scheme, final String host, final Integer port, final String context, final RestTemplate restTemplate) {
		this.scheme = scheme;
		this.host = host;
		// port is unboxed here, so a null Integer throws NullPointerException.
		this.port = port;
		this.restTemplate = restTemplate;
		if (context != null) {
			this.context = context + "/";
		} else {
			this.context = "";
		}
	}

	@Override
	public boolean authenticate(final String username, final String password) {
		logger.debug("authenticate {}...", username);
		String url = null;
		try {
			url = String.format("%s://%s:%s/%sj_spring_security_check", scheme, host, port, context);
			final MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("j_username", username);
			form.add("j_password", password);

			final ResponseEntity<String> result = restTemplate.postForEntity(url, form, String.class);
			// Only 204 No Content counts as success; any other status returned without an
			// exception, such as 200, gives false.
			if (!HttpStatus.NO_CONTENT.equals(result.getStatusCode())) {
				return false;
			}
			return true;
		} catch (final RestException e) {
			logger.debug("authentication exception url:{}, exception:", url, e);
			// 401 means bad credentials and yields false; any other status carried by the
			// RestException is rethrown as a ScanCliException.
			if (HttpStatus.UNAUTHORIZED.equals(e.getHttpStatus())) {
				return false;
			} else {
				throw new ScanCliException(e);
			}
		} catch (final HttpClientErrorException e) {
			logger.debug("authentication exception url:{}, exception:", url, e);
			return false;
		} catch (final ResourceAccessException e) {
			logger.info("ResourceAccessException exception url:{}, exception:", url, e);
			throw new ScanCliException(e);
		}
	}

}
