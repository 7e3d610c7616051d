/*
 * Sends a Message to connected wearable nodes. It first asks the Wearable node API,
 * asynchronously, for the connected nodes and keeps only the nearby ones. It then builds a Message
 * from the given pairs and posts a MessageSender to the main thread handler. There, run serializes
 * the payload once and sends it to each node under the same path. Delivery results and all errors
 * are only logged and never passed to the caller.
 */
package it.rentaria.commons.wearable;

import androidx.core.util.Pair;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import it.rentaria.commons.Application;
import it.rentaria.commons.googleapi.GoogleApiManager;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.SerializationUtils;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * send a message to all nearby connected nodes
 */
public class MessageSender implements Runnable
{
	/**
	 * These fields are set in the constructor and cleared by deInit at the end of run, so each
	 * instance carries exactly one send.
	 */
	private String			mPath		= null;
	private Message			mPayload	= null;
	private List<Node>		mTargetNodes = null;

	private MessageSender(String path, Message payload, List<Node> targetNodes)
	{
		mPath		= path;
		mPayload 	= payload;
		mTargetNodes = targetNodes;
	}

	private void deInit()
	{
		mPath		= null;
		mPayload	= null;
		mTargetNodes = null;
	}
	
	/* send Message to all nearby channels connected */
	@SafeVarargs
	public static void sendMessage(final String path, final Pair<Integer, Object>... params) throws Throwable
	{
		// Failures before the node query is issued are caught and logged below, so callers never
		// see them despite the throws clause. A null client sends nothing and logs nothing.
		try
		{
			GoogleApiManager googleApiManager = GoogleApiManager.getInstance();
			GoogleApiClient  googleApiClient  = googleApiManager.getClient();
			/* get all near channels connected */
			if (googleApiClient != null)
			{
				PendingResult<NodeApi.GetConnectedNodesResult> pendingResult =
						Wearable.NodeApi.getConnectedNodes(googleApiClient);
				// This callback runs later, after sendMessage has returned, and uses the captured
				// path and params.
				pendingResult.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>()
				{
					@Override
					public void onResult(NodeApi.GetConnectedNodesResult connectedNdsesResult)
					{
						if (connectedNdsesResult != null)
						{
							try
							{
								List<Node> nodes = connectedNdsesResult.getNodes();
								if (nodes != null)
								{
									/* get ONLY nearby nodes */
									List<Node> nearbyNodes = new ArrayList<>();
									// Only nearby nodes are kept. For example, three connected
									// nodes with one nearby gives a single target, and zero nearby
									// means only a warning is logged.
									for (Node node : nodes)	
									   if (node.isNearby())
										   nearbyNodes.add(node);
									/* check if we have to send the message */
									if (nearbyNodes.size() > 0)
									{
										Logger.logd(this, "onResult():nearbyNodes(%d)", nearbyNodes.size());
										// The Message is built only when there is a target. A
										// constructor failure, such as a non-Serializable value,
										// is caught and logged below.
										Message payload = new Message(params);
										// Sending itself happens in run, posted to the main thread
										// handler.
										Application.getInstance().getMainThreadHandler()
										.post(new MessageSender(path, payload, nearbyNodes));
									}
									else
										Logger.logw(this, "onResult():skipped as no nearbyNodes FOUND!");
								}
							}
							catch (Throwable e)
							{
								Logger.loge(this, "onResult():%s", StackTraceUtil.printStackTrace(e));
							}
						}
					}
				});
			}
		}
		catch (Throwable e)
		{	/* WARNING: UN-OBSERVED! */
			Logger.loge(null, "MessageSender.sendMessage():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	@Override
	public void run()
	{
		try
		{
			GoogleApiManager googleApiManager = GoogleApiManager.getInstance();
			GoogleApiClient  googleApiClient  = googleApiManager.getClient();
			// The payload is serialized once, and the same bytes are sent to every node.
			byte[] payload = SerializationUtils.objectToByteArray(mPayload);
			// The path is copied to a final local because the delivery callbacks fire after deInit
			// has cleared mPath.
			final String path = mPath;
			for (final Node node : mTargetNodes)
			{
				Logger.logd(this, "run():sending message path(%s) to node(%s)", mPath, node.getDisplayName());
				PendingResult<MessageApi.SendMessageResult> pendingResult =
				Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, payload);
				/* asynchronous delivery result */
				pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>()
				{
					@Override
					public void onResult(MessageApi.SendMessageResult sendMessageResult)
					{
						try 
						{
							// A null result or a null status both count as failed delivery.
							Status  status = sendMessageResult != null ? sendMessageResult.getStatus() : null;
							boolean success = (status != null && status.isSuccess());
							if (success) Logger.logd(this, "onResult():message path(%s), delivered successfully to node(%s)", path, node.getDisplayName());
							else		 Logger.loge(this, "onResult():message path(%s), delivered unsuccessfully to node(%s)", path, node.getDisplayName());
						}
						catch (Throwable e)
						{
							Logger.loge(this, "onResult():%s", StackTraceUtil.printStackTrace(e));
						}
					}});
			}
		}
		catch (Throwable e)
		{	/* WARNING: UN-OBSERVED! */
			Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(e));
		}
		// deInit runs after both normal completion and a caught failure. Pending callbacks still
		// hold their own final copies of path and node.
		deInit();
	}
}
