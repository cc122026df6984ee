package com.garnorio.scan.api.client;

import com.garnorio.core.api.client.RestResourceClient;
import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.google.common.base.Optional;

import java.util.UUID;

import org.springframework.web.client.RestOperations;

/**
 * Acts a standalone client library for the BD Scanning service.
 */
public class ScannerRestClient implements IScannerClient {

    private static final String SCAN_SERVICE_PATH = "/api/v1/scans";

    private static final String SCAN_STATUS_SERVICE_PATH = "/api/v1/scanstatus";

    private static final String SCAN_SIGNATURE_VERSION_PATH = SCAN_SERVICE_PATH + "/signatureVersion";

    private static final String SINGLE_SCAN_RELATIVE_PATH = "{scanId}";

    private final RestResourceClient<ScanView> scanClient;

    private final RestResourceClient<ScanView> scanStatusClient;

    private final RestResourceClient<Version> scannerSignatureVersionClient;

    /**
     * Creates a scan client with the specified path to the scanner server host.
     *
     * @param scheme
     * @param serviceHost
     * @param port
     * @param restTemplate
     */
    public ScannerRestClient(String scheme, String serviceHost, int port, RestOperations restTemplate) {
        // Passing null as the context path means the service paths are used directly under the
        // host, with no prefix.
        this(scheme, serviceHost, port, null, restTemplate);
    }

    /**
     * Creates a scan client with the specified path to the scanner server host.
     *
     * @param scheme
     * @param serviceHost
     * @param port
     * @param contextPath
     *            - provide this value if your hub-scan service has a context path. (Optional)
     * @param restTemplate
     */
    public ScannerRestClient(String scheme, String serviceHost, int port, String contextPath, RestOperations restTemplate) {
        // A non-null context path gets a leading slash, so it should be given without one; an
        // empty string still yields a lone "/" before the service path.
        final String servicePath;
        if (contextPath == null) {
            servicePath = "";
        } else {
            servicePath = "/" + contextPath;
        }
        scanClient = new RestResourceClient<>(scheme, serviceHost, port, servicePath + SCAN_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH, restTemplate,
                ScanView.class);
        // Status updates go to their own path but still address one scan through the same {scanId}
        // template.
        scanStatusClient = new RestResourceClient<>(scheme, serviceHost, port, servicePath + SCAN_STATUS_SERVICE_PATH, SINGLE_SCAN_RELATIVE_PATH,
                restTemplate, ScanView.class);
        // The signature version is a fixed resource with no per-scan id, so no relative path
        // template is given.
        scannerSignatureVersionClient = new RestResourceClient<>(scheme, serviceHost, port, servicePath + SCAN_SIGNATURE_VERSION_PATH, null,
                restTemplate, Version.class);
    }

    @Override
    public ScanView createScan(ScanContainerView scanContainer) {
        // Same request as create; both interface methods reach the same POST.
        return create(scanContainer);
    }

    @Override
    public ScanView create(ScanContainerView scanContainer) {
        return scanClient.post(null, scanContainer);
    }

    @Override
    public Optional<ScanView> get(UUID scanId) {
        return scanClient.getOptional(null, scanId);
    }

    @Override
    public Version getSignatureVersion() {
        return scannerSignatureVersionClient.getSingle(null);
    }

    @Override
    public ScanView update(ScanContainerView fullScanView) {
        // The scan id inside the body fills the {scanId} segment, so the body and the URL always
        // name the same scan.
        return scanClient.putSingle(null, fullScanView, fullScanView.getScanId());
    }

    @Override
    public ScanView updateScanStatus(ScanStatus status) {
        // The status object's own id is used as the {scanId} segment of the status path.
        return scanStatusClient.putSingle(null, status, status.getId());
    }

}
