package org.qtproject.whalesbot.oad;

/**
 * Receives the progress and the state of a firmware update run by TIOADEoadClient.
 */
public interface TIOADEoadClientProgressCallback {
    /**
     * progress is the percentage of the image's blocks sent so far; controlCommand is the Control
     * Point op-code that asked for the block.
     */
    void oadProgressUpdate(float progress, int controlCommand);

    void oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration status);
}
