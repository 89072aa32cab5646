/*
 * Delivers notification files to a watch through a five-state machine. From START it lists the
 * watch's notification files, picks a file number, uploads the file, asks the watch to show it,
 * and then returns to IDLE. Each step starts a request on the device's file transfer service, and
 * the completion callbacks (onFileListComplete, onFileSendComplete and the command listener) call
 * startNextOperation to advance. Notifications that arrive during a transfer are queued by path
 * and started one at a time once the machine reaches IDLE. Progress and results are posted on the
 * default EventBus, and BLE connect and disconnect callbacks reset or resume the machine.
 */
package com.obsatro.ble.device;

import com.google.common.primitives.UnsignedInteger;
import com.obsatro.ble.BleDevice;
import com.obsatro.ble.device.event.notification.NotificationProgressEvent;
import com.obsatro.ble.device.event.notification.NotificationSentEvent;
import com.obsatro.ble.device.event.notification.NotificationShowCommandSentEvent;
import com.obsatro.ble.device.event.notification.NotificationsListEvent;
import com.obsatro.ble.service.AbstractFileTransferGattService;
import com.obsatro.ble.service.UIProdMessageCreator;
import com.obsatro.ble.service.model.FileListObject;
import com.obsatro.ble.service.model.FileTransferObject;
import com.obsatro.ble.service.model.FileTransferProgressObject;
import com.obsatro.ble.util.BleSharedPreferences;
import com.obsatro.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationSender
{
	private static final String TAG = "NotificationSender";
	/**
	 * Highest file slot used on the watch: the listing step wraps back to 0 once the highest
	 * listed number reaches it, and uses it directly when the listing fails.
	 */
	private static final int MAX_FILE_NUMBER = 255;
	/**
	 * Supplies the file transfer service and connection state for every step; onDisconnected sets
	 * it to null.
	 */
	WatchDevice mWatchDevice;
	/**
	 * Path of the notification being sent; it is kept after the transfer ends, so a restart from
	 * START uploads this same path again.
	 */
	private String mNotificationMessagePath;

	/**
	 * Paths waiting while a transfer runs, taken in FIFO order by setIdleState.
	 */
	private Queue<String> mNotificationsQueue;
	/**
	 * Slot chosen by the listing step, then used by both the upload and the show command.
	 */
	private UnsignedInteger mFileNumber;
	NotificationTransferState mNotificationTransferState;
	// Workaround for enabling single retry on ui command failure.
	private boolean mRestartLastOperation = false;

	public NotificationSender( WatchDevice watchDevice )
	{
		this.mWatchDevice = watchDevice;
		mNotificationsQueue = new ConcurrentLinkedQueue<String>();
		mNotificationTransferState = NotificationTransferState.IDLE;
	}

	/**
	 * Advances exactly one step and then runs the action for the new state; from IDLE the state
	 * does not change, so the call falls through to setIdleState.
	 */
	private void startNextOperation()
	{
		Logger.info( TAG, "StartNextOperation CurrentTransferState : " + mNotificationTransferState.name() );

		moveToNextState();

		Logger.error( TAG, "StartNextOperation MovingToTransferState : " + mNotificationTransferState.name() );

		switch ( mNotificationTransferState )
		{
			case LIST_NOTIFICATIONS:
				listNotifications();
				break;
			case SENDING_NOTIFICATION_FILE:
				sendNotificationFile();
				break;
			case SHOW_NOTIFICATION_ON_WATCH:
				sendShowNotificationCommand();
				break;
			case IDLE:
				setIdleState();
				break;
			default:
				Logger.error( TAG, "startNextOperation is in default branch. State " + mNotificationTransferState.name() );
		}
	}

	/**
	 * Marks the connection idle, then either starts the oldest queued path or, when the queue is
	 * empty, posts the (true, true) show event.
	 */
	private void setIdleState()
	{
		Logger.debug( TAG, "Set to idle state." );
		mWatchDevice.setConnectionState( BleDevice.BleDeviceConnectionState.IDLE );
		if ( !mNotificationsQueue.isEmpty() )
		{
			// The queue is known to be non-empty here, so peek followed by remove takes the head
			// without an exception.
			String notificationToShow = mNotificationsQueue.peek();
			mNotificationsQueue.remove();
			startNotificationSending( notificationToShow );
		}
		else
		{
			// Post event about the last notification being shown.
			EventBus.getDefault().post( new NotificationShowCommandSentEvent( true, true ) );
		}
	}

	/**
	 * Only the four active states advance, and each marks the connection COMMUNICATING; IDLE stays
	 * IDLE and is only logged.
	 */
	private void moveToNextState()
	{
		switch ( mNotificationTransferState )
		{
			case LIST_NOTIFICATIONS:
			case SENDING_NOTIFICATION_FILE:
			case SHOW_NOTIFICATION_ON_WATCH:
			case START:
				mWatchDevice.setConnectionState( BleDevice.BleDeviceConnectionState.COMMUNICATING );
				mNotificationTransferState = mNotificationTransferState.next();
				break;
			default:
				Logger.info( TAG, "MoveToNextState called on state: " + mNotificationTransferState.name() );
				break;
		}
	}

	/**
	 * <p>
	 * should be called for original notification.
	 * </p>
	 * 
	 * @param notification
	 */
	public void sendNotification( NotificationWrapper notification )
	{
		Logger.debug( TAG, "sendNotification" );

		// Stale notifications are dropped. An idle machine still drains anything already queued; a
		// running transfer goes on.
		if ( !shouldSendNotification( notification ) )
		{
			Logger.debug( TAG, "Notification will not be sent due to timeout, so moving to idle state" );
			if ( mNotificationTransferState == NotificationTransferState.IDLE )
			{
				startNextOperation();
			}
		}
		else
		{
			// This runs for every notification that passes the age check, whether it starts now or
			// is queued.
			BleVersionHandler.updateBleNotificationsForTransfer( mWatchDevice.getFileTransferService() );
			if ( mNotificationTransferState == NotificationTransferState.IDLE )
			{
				Logger.debug( TAG, "Starting notification sending directly." );
				startNotificationSending( notification.getNotificationPath() );
			}
			else
			{
				Logger.debug( TAG, "Starting notification sending queueing. Status: " + mNotificationTransferState.name() );
				// Only the path is queued, so the age check is not repeated when setIdleState
				// later starts it.
				mNotificationsQueue.add( notification.getNotificationPath() );
			}
		}
	}

	/**
	 * Compares the notification's age with the timeout for its type; e.g. a notification stamped
	 * 90000 ms ago passes as SMS (90000 <= 120000) but fails as CALL (90000 > 30000).
	 */
	private boolean shouldSendNotification( NotificationWrapper notification )
	{
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - notification.getNotificationTimeStamp();

		Logger.debug( TAG, "Notification time diff: " + timeDiff + " for type: " + notification.getNotificationType() );

		switch ( notification.getNotificationType() )
		{
			case NotificationWrapper.NOTIFICATION_TYPE_CALL:
				if ( timeDiff <= TIMEOUT_NOTIFICATION_CALL_MS )
					return true;
				else
					return false;
			case NotificationWrapper.NOTIFICATION_TYPE_SMS:
				if ( timeDiff <= TIMEOUT_NOTIFICATION_SMS_MS )
					return true;
				else
					return false;
			case NotificationWrapper.NOTIFICATION_TYPE_VOICEMAIL:
				if ( timeDiff <= TIMEOUT_NOTIFICATION_VOICEMAIL_MS )
					return true;
				else
					return false;
			case NotificationWrapper.NOTIFICATION_TYPE_OTHER:
				if ( timeDiff <= TIMEOUT_NOTIFICATION_OTHER_MS )
					return true;
				else
					return false;
		}
		// Any type code outside the four known ones is treated as stale and dropped.
		return false;
	}

	/**
	 * Maximum ages in milliseconds: 30 s for calls, 2 min for SMS, 5 min for voicemail and other
	 * types.
	 */
	private static final int TIMEOUT_NOTIFICATION_CALL_MS = 30000;
	private static final int TIMEOUT_NOTIFICATION_SMS_MS = 120000;
	private static final int TIMEOUT_NOTIFICATION_VOICEMAIL_MS = 300000;
	private static final int TIMEOUT_NOTIFICATION_OTHER_MS = 300000;

	/**
	 * Setting START makes the following startNextOperation move to LIST_NOTIFICATIONS, so every
	 * send begins by listing the watch's files.
	 */
	private void startNotificationSending( String notificationMessagePath )
	{
		Logger.debug( TAG, "startNotificationSending" );

		mNotificationTransferState = NotificationTransferState.START;
		this.mNotificationMessagePath = notificationMessagePath;
		startNextOperation();
	}

	/**
	 * Drops the device reference and posts a sticky DISCONNECTED state; later steps need a new
	 * device to reach the watch.
	 */
	public void onDisconnected()
	{
		Logger.debug( TAG, "onDisconnected:" + this );
		mWatchDevice = null;
		EventBus.getDefault().postSticky( WatchDevice.WatchEphemerisState.DISCONNECTED );
	}

	/**
	 * A transfer that was mid-way is rewound to START, so the next onBleConnected replays it from
	 * the listing step; an idle machine is left as is.
	 */
	public void onBleDisconnected()
	{
		Logger.debug( TAG, "onBleDisconnected, reset notifications state machine." );
		if ( mNotificationTransferState != NotificationTransferState.IDLE )
		{
			mNotificationTransferState = NotificationTransferState.START;
		}
	}

	public void onBleConnected()
	{
		// The machine restarts when a notification was in flight or something is queued.
		if ( mNotificationTransferState == NotificationTransferState.START
				|| ( mNotificationsQueue != null && !mNotificationsQueue.isEmpty() ) )
		{
			// If the machine was IDLE with a non-empty queue, it restarts with the previously
			// stored path, and the queue is drained only after that path reaches IDLE.
			mNotificationTransferState = NotificationTransferState.START;
			startNextOperation();
		}
	}

	private void listNotifications()
	{
		Logger.error( TAG, "Listing notifications" );
		listFiles( FileTransferType.NOTIFICATION );
	}

	/**
	 * The result comes back asynchronously through onFileListComplete.
	 */
	private void listFiles( final FileTransferType fileTransferType )
	{
		mWatchDevice.getFileTransferService().listFiles( fileTransferType.intValue() );
	}

	/**
	 * Sets mFileNumber to one past the highest listed number; e.g. a list of 3, 7 and 5 gives 8.
	 */
	private void onListNotificationsComplete( FileListObject fileListObject )
	{
		if ( fileListObject.isTransferOk() )
		{
			if ( fileListObject.getFileType().equals( FileTransferType.NOTIFICATION.uintValue() ) )
			{
				Logger.error( TAG, "Notification list received." );
				UnsignedInteger maxNumber = null;
				for ( UnsignedInteger n : fileListObject.getFileList() )
				{
					if ( maxNumber == null || n.compareTo( maxNumber ) > 0 )
					{
						maxNumber = n;
					}
				}
				// The result wraps at the limit: a maximum of 254 gives 255, a maximum of 255
				// gives 0, and an empty list (maxNumber null) also gives 0.
				if ( maxNumber != null && maxNumber.intValue() < MAX_FILE_NUMBER )
				{
					mFileNumber = maxNumber.plus( UnsignedInteger.ONE );
				}
				else
				{
					mFileNumber = UnsignedInteger.ZERO;
				}
			}
			else
			{
				// A listing for another file type resets the slot to 0.
				mFileNumber = UnsignedInteger.ZERO;
			}

		}
		else
		{
			Logger.error( TAG, "Error receiving notification list. Attempt to process notification file on max address." );
			// A failed listing falls back to slot 255, so the upload still proceeds.
			mFileNumber = UnsignedInteger.valueOf( MAX_FILE_NUMBER );
		}
		final NotificationsListEvent notificationsListEvent = new NotificationsListEvent();
		// The event is sticky, so subscribers that register later still receive the latest
		// listing.
		EventBus.getDefault().postSticky( notificationsListEvent );
	}

	/**
	 * Uploads the stored path into slot mFileNumber, and the result arrives through
	 * onFileSendComplete; when there is no path or file, it skips straight to the show step.
	 */
	private void sendNotificationFile()
	{
		Logger.info( TAG, "Uploading notification" );

		if ( mNotificationMessagePath != null && new File( mNotificationMessagePath ) != null
				&& new File( mNotificationMessagePath ).exists() )
		{
			mWatchDevice.getFileTransferService().uploadFile( mNotificationMessagePath, mFileNumber,
					FileTransferType.NOTIFICATION.uintValue() );
		}
		else
		{
			Logger.error( TAG, "NOTIFICATION IS NULL!!!" );
			BleVersionHandler.updateBleNotificationsForSync( mWatchDevice.getFileTransferService() );
			startNextOperation();
		}
	}

	/**
	 * An upload failure is only logged, and the machine moves on to the show step either way.
	 */
	private void onNotificationFileSendComplete( FileTransferObject fileTransferObject )
	{
		if ( fileTransferObject.isTransferOk() )
		{
			Logger.error( TAG, "Notification sent to watch" );
			final NotificationSentEvent notificationSentEvent = new NotificationSentEvent( fileTransferObject );
			EventBus.getDefault().post( notificationSentEvent );
		}
		else
		{
			if ( fileTransferObject != null && fileTransferObject.getFileTransferNumber() != null &&
					fileTransferObject.getFileTransferStatus() != null )
			{
				Logger.error( TAG, "Notification sending failed. File : " + fileTransferObject.getFileTransferNumber().intValue() +
						" Status: " + fileTransferObject.getFileTransferStatus().name() + " Proceeding further as it's ok..." );
			}
			else
			{
				Logger.error( TAG, "Notification sending failed. File unknown " );
			}
		}
		BleVersionHandler.updateBleNotificationsForSync( mWatchDevice.getFileTransferService() );
		startNextOperation();
	}

	/**
	 * Builds the show request from the chosen slot and the notification type, both narrowed to
	 * short, and sends it as a UI command whose listener drives the next step.
	 */
	private void sendShowNotificationCommand()
	{
		Logger.info( TAG, "sendShowNotificationCommand" );

		UIProdMessageCreator uiProdMessageCreator = new UIProdMessageCreator();

		byte[] notificationReqCommand = uiProdMessageCreator.createRequestToShowNotification( mFileNumber.shortValue(),
				FileTransferType.NOTIFICATION.uintValue().shortValue() ).toByteArray();

		mWatchDevice.getFileTransferService().executeUIProdCommand( notificationReqCommand,
				new AbstractFileTransferGattService.OnCommandFinishedListener()
				{
					@Override
					public void onCommandSucceeded()
					{
						Logger.debug( TAG, "sendShowNotificationCommand response suceeded " );
						EventBus.getDefault().post( new NotificationShowCommandSentEvent( false, true ) );
						mRestartLastOperation = false;
						startNextOperation();
					}

					@Override
					public void onCommandFailed()
					{
						Logger.error( TAG, "sendShowNotificationCommand response failed " );

						// The first failure steps back from SHOW_NOTIFICATION_ON_WATCH (ordinal 3)
						// to SENDING_NOTIFICATION_FILE (2), so startNextOperation re-enters the
						// show step and resends only the command; a second failure posts (false,
						// false) and the machine moves on to IDLE.
						if ( !mRestartLastOperation )
						{
							Logger.debug( TAG, "Setting retry once flag." );
							mRestartLastOperation = true;
							// Step back one state so the next operation repeats the show command.
							mNotificationTransferState = NotificationTransferState.values()[ mNotificationTransferState.ordinal() - 1 ];
						}
						else
						{
							Logger.debug( TAG, "Already restarted once, don't do it again." );
							mRestartLastOperation = false;
							EventBus.getDefault().post( new NotificationShowCommandSentEvent( false, false ) );
						}

						startNextOperation();
					}
				} );
	}

	/**
	 * Declaration order is the transfer order: next() and the retry step both depend on ordinals.
	 */
	public enum NotificationTransferState
	{
		START, LIST_NOTIFICATIONS, SENDING_NOTIFICATION_FILE, SHOW_NOTIFICATION_ON_WATCH, IDLE;

		private int value;

		private NotificationTransferState()
		{
			this.value = this.ordinal();
		}

		/**
		 * Returns the following state; IDLE has no successor, so the caught index error returns
		 * the last value, IDLE.
		 */
		public NotificationTransferState next()
		{
			NotificationTransferState state;
			try
			{
				state = values()[this.value + 1];
			}
			catch ( ArrayIndexOutOfBoundsException e )
			{
				int len = values().length;
				state = values()[ len - 1];
			}
			return state;
		}

	}

	/**
	 * Whatever state the machine is in, the machine advances after the callback, even when the
	 * listing was unexpected.
	 */
	public void onFileListComplete( FileListObject fileListObject )
	{
		switch ( mNotificationTransferState )
		{

			case LIST_NOTIFICATIONS:
				onListNotificationsComplete( fileListObject );
				break;

			default:
				Logger.error( TAG, "Unexpected file list complete in state " + mNotificationTransferState.name() );
				break;
		}
		startNextOperation();

	}

	/**
	 * Posts sticky upload progress only during the file-sending step, and only while the watch is
	 * neither disconnected nor disconnecting and a watch address is stored.
	 */
	public void notifyProgress( int downloadedBytes, int length )
	{
		if ( mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTED
				&& mWatchDevice.getWatchTransferState() != WatchDevice.WatchDeviceTransferState.DISCONNECTING
				&& BleSharedPreferences.getCurrentWatchAddress() != null )
		{

			FileTransferProgressObject fileTransferProgressObject = new FileTransferProgressObject();
			fileTransferProgressObject.setDownloadedBytes( downloadedBytes );
			fileTransferProgressObject.setLength( length );

			switch ( mNotificationTransferState )
			{
				case SENDING_NOTIFICATION_FILE:
					fileTransferProgressObject.setDownloadedBytes( downloadedBytes );
					fileTransferProgressObject.setFileType( FileTransferProgressObject.FileType.NOTIFICATION_UPLOAD );
					final NotificationProgressEvent notificationProgressEvent = new NotificationProgressEvent( fileTransferProgressObject );
					EventBus.getDefault().postSticky( notificationProgressEvent );
					break;
			}
		}
		else
		{
			Logger.warning( TAG, "Notifying while disconnected. Ignore..." );
		}
	}

	/**
	 * Completions for other transfer types are ignored and do not advance the machine.
	 */
	public void onFileSendComplete( FileTransferObject fileTransferObject )
	{
		if ( fileTransferObject.getFileTransferType().equals( FileTransferType.NOTIFICATION.uintValue() ) )
		{
			onNotificationFileSendComplete( fileTransferObject );
		}
	}
}
