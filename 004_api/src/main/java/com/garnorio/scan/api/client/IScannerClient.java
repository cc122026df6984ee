package com.garnorio.scan.api.client;

import com.garnorio.core.version.Version;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.google.common.base.Optional;

import java.util.UUID;

/**
 * Defines the interface specific to the Black Duck Scanner.
 */
public interface IScannerClient {

    /**
     * Creates a single scan.
     *
     * @param scanView
     * @return The result of the create.
     */
    ScanView create(ScanContainerView scanView);

    /**
     * This retrieves a single scan for a given ID
     *
     * @param scanId
     * @return An optional scan, present if the scan was found.
     */
    Optional<ScanView> get(UUID scanId);

    /**
     * Fetches the scanner's signature version from the server.
     */
    Version getSignatureVersion();

    ScanView createScan(ScanContainerView fullScanView);

    /**
     * Replaces the stored scan whose id is carried in the given view.
     */
    ScanView update(ScanContainerView fullScanView);

    /**
     * Sends a status change for the scan named by the status's id.
     */
    ScanView updateScanStatus(ScanStatus status);

}
