/*
 * Wraps an AttachTask so it can travel as a DownloadActionMarker.
 */
package actions

import app.attachment.AttachTask

public class AttachTaskHolder(val attachTask: AttachTask) : DownloadActionMarker
