package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.TaskResult;

/**
 * The flow every calendar step shares, for one node and one direction: POST the checksums to
 * calendar/api/&lt;node&gt;/checksum, then the request to .../backup or .../restore, then apply the
 * reply. The step's five progress states follow each other from the first one given.
 */
public abstract class SyncStep<S extends BaseCalendarProtocol> extends BaseStep<EventChecksumResponse, S, TaskResult> {
	/**
	 * Ends with "/" so the node name follows directly, e.g. "calendar/api/event/checksum".
	 */
	public static final String PATH = "calendar/api/";

	private final String node;
	private final boolean backup;
	private final int firstStatus;
	private final ChecksumBuilder checksumBuilder;
	private final SyncRequestBuilder requestBuilder;
	private final SyncResponseHandler responseHandler;

	protected SyncStep(Task task, Context context, String currentUser, String node, boolean backup,
			int firstStatus, ChecksumBuilder checksumBuilder, SyncRequestBuilder requestBuilder,
			SyncResponseHandler responseHandler) {
		super(task, context, currentUser);
		this.node = node;
		this.backup = backup;
		this.firstStatus = firstStatus;
		this.checksumBuilder = checksumBuilder;
		this.requestBuilder = requestBuilder;
		this.responseHandler = responseHandler;
	}

	protected abstract S parse(String json);

	/**
	 * Null when the server finds nothing for this direction to do. A cancelled checksum is not
	 * sent.
	 */
	@Override
	public EventChecksumResponse doCheckSum() throws Exception {
		// Set before the checksum is built, so the first state is shown even when the task is then
		// cancelled.
		setProgressStatus(firstStatus);
		EventChecksumRequest request = checksumBuilder.buildChecksumRequest(this);
		// Checked after the build, so a cancel during the build skips the checksum POST.
		if (task.isCancelled()) {
			// An empty answer leads to doAction, whose null the task reports as cancelled.
			return new EventChecksumResponse("{\"result\":0}");
		}
		setProgressStatus(firstStatus + 1);
		EventChecksumResponse response = new EventChecksumResponse(
				postForText(buildURIRoller(PATH + node + "/checksum"), request.toBytes(), true));
		// Any non-zero result aborts the step with a BusinessException; nothing is sent after it.
		if (response.getResult() != 0) {
			throw new BusinessException("checksum result " + response.getResult());
		}
		// isEmpty looks at this node and direction only; a null result means no backup or restore
		// request is built.
		return response.isEmpty(node, backup) ? null : response;
	}

	/**
	 * Null on cancel or when the request is left empty.
	 */
	@Override
	public S doAction(EventChecksumResponse checksum) throws Exception {
		if (task.isCancelled()) {
			return null;
		}
		setProgressStatus(firstStatus + 2);
		BaseCalendarProtocol request = backup ? requestBuilder.buildBackupRequest(checksum, this)
				: requestBuilder.buildRestoreRequest(checksum, this);
		// Checked again because a cancel may come while the request is built; then no POST is
		// made.
		if (task.isCancelled() || !request.hasData()) {
			return null;
		}
		setProgressStatus(firstStatus + 3);
		// For node "event" and backup this posts to "calendar/api/event/backup"; for restore,
		// "calendar/api/event/restore".
		return parse(postForText(buildURIRoller(PATH + node + (backup ? "/backup" : "/restore")),
				request.toBytes(), true));
	}

	@Override
	public TaskResult handleResult(S response) throws Exception {
		// The fifth and last state: with a first status of 10 the step goes through 10, 11, 12, 13
		// and 14.
		setProgressStatus(firstStatus + 4);
		return backup ? responseHandler.handleBackupResponse(response, this)
				: responseHandler.handleRestoreResponse(response, this);
	}
}
