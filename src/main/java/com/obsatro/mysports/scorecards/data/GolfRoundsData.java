/*
 * Keeps the app's in-memory golf rounds, a per-course best-holes round and a loading status, all
 * held by one shared instance that init creates. Round files arrive through
 * AllRoundsRetrievedEvent and are parsed and collapsed by round id. They are then sorted with
 * Round.RoundsReverseDateComparator, grouped per course and serialized to a private cache file,
 * which the constructor reads back on the next start. Static helpers change a Hole's score event
 * and mark the hole edited; saveRoundToProtobuff then rebuilds the round's protobuf file from its
 * old packets plus one packet per edited hole, and posts events for the UI and for cloud upload.
 * Each status change is broadcast on the default EventBus.
 */
package com.obsatro.mysports.scorecards.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.obsatro.ble.device.event.rounds.AllRoundsRetrievedEvent;
import com.obsatro.ble.device.event.rounds.GolfRoundFilesReadyForCloudEvent;
import com.obsatro.ble.device.event.rounds.RoundGettingEvent;
import com.obsatro.ble.device.event.rounds.RoundListGettingEvent;
import com.obsatro.fitspecs.protobuf.golf.nano.Golfevent;
import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import com.obsatro.protobuf.kalbarri.model.ScoreEvent;
import com.obsatro.util.DiskUtils;
import com.obsatro.util.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GolfRoundsData {
	private static final String TAG = "GolfRoundsData";

	/**
	 * Assigned only by init; getInstance throws until then.
	 */
	public static GolfRoundsData sInstance;

	/**
	 * Every parsed round after merging by round id; getRounds hands out this same list, not a
	 * copy.
	 */
	private ArrayList<Round> mRounds;
	/**
	 * One synthetic round per course that has more than one round, holding the lowest-scoring hole
	 * found for each hole number.
	 */
	private ArrayList<Round> mUltimateRounds;
	private RoundsProcessingStatus mProcessingStatus = RoundsProcessingStatus.NO_DATA_AVAILABLE;

	private Context mContext;

	/**
	 * Marker inside a round file's path; saveRoundToProtobuff strips it from the name it writes
	 * to, and replaceMapFile adds or removes it when a mapped file is gone.
	 */
	private static final String ROUND_UPLOADED_FLAG = "__ok";
	private static final String ROUND_UPLOADED_FLAG_SEPARATOR = "__";
	public static final String ROUNDS_CACHE_FILENAME = "golf_rounds";

	public static final String KALBARRI_ASSETS_DEMO_FILES_PATH = "kalbarri";
	public static final String KALBARRI_DEMO_FOLDER = "demo";
	
	/**
	 * Edited score events get sequence numbers from this value upward, e.g. 5 becomes 1024 and
	 * 1024 becomes 1025.
	 */
	public static final int SEQUENCE_NUMBER_OFFSET = 1024;

	private HashMap<Integer, ArrayList<Round>> mGroupedRounds;

	/**
	 * Round id to every local file seen for that round; the last entry is the one read and
	 * rewritten when a round is saved.
	 */
	private HashMap<Integer, CopyOnWriteArrayList<File>> mRoundFiles;

	/**
	 * Registers for bus events before loading the cache, so the status posted below already
	 * reaches any subscriber of GolfDataStatusChangedEvent.
	 */
	protected GolfRoundsData(final Context context) {
		mContext = context;
		EventBusHelper.registerSafe(this);
		readRoundsFromCache();

		if (mRounds == null || mRounds.isEmpty()) {
			setRoundsProcessingStatus(RoundsProcessingStatus.NO_DATA_AVAILABLE);
		} else {
			// Same order as the file-event path: merge by id, build best-holes rounds, then sort.
			mergeResumedRounds();
			createUltimateRoundsList();
			Collections.sort(mRounds, new Round.RoundsReverseDateComparator());
			setRoundsProcessingStatus(RoundsProcessingStatus.PARSING_COMPLETE);
		}
	}

	public static GolfRoundsData getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("Get instance called before init");
		}

		return sInstance;
	}

	public static void init(final Context context) {
		if (sInstance == null) {
			sInstance = new GolfRoundsData(context);
		}
	}

	/* shot type 0 is a stroke, 9 is a putt; other types are ignored */
	public static void addShotToHole(final int newClubType, Hole hole) {
		// A hole with no score event gets a fresh one carrying the hole's round id, the offset
		// sequence number and the current time.
		ScoreEvent se = hole.getScoreEvent();
		if (se == null) {
		    se = new ScoreEvent();
		    se.setRoundId(hole.getRoundId());
		    se.setSequenceNumber(SEQUENCE_NUMBER_OFFSET);
		    se.setUnixTime(new Date());
		}

	    // The new count is the hole's current count plus one, e.g. a hole with 4 strokes gets a
	    // stroke value of 5; any other shot type returns before the hole is touched or marked
	    // edited.
	    switch (newClubType) {
	    case 0:
	    	int numShots = 0;
	    	if ( hole.hasStrokes()) {
	    		numShots = hole.getStrokes();
	    	}
	        numShots++;
	        se.setStrokes(numShots);
	        break;
	    case 9:
            int numPutts = 0;
            if (hole.hasPutts()) {
                numPutts = hole.getPutts();
            }
            numPutts++;
            se.setPutts(numPutts);
	        break; 
	    default:
	        return;
	    }
	    hole.setScoreEvent(se);
	    hole.setIsEdited(true);
	}
	
	/**
	 * With deleteSwingRecord set, a stroke is removed along with the swing stored under
	 * selectedShotPosition, whatever selectedShotType is; otherwise type 0 removes a stroke and
	 * type 9 a putt, and other types change nothing.
	 */
	public static void deleteShotFromHole(final int selectedShotType, final boolean deleteSwingRecord, int selectedShotPosition, Hole hole) {
		ScoreEvent se = hole.getScoreEvent();
		
		if (deleteSwingRecord) {
			int numShots = se.getStrokes();
			numShots--;
			se.setStrokes(numShots);
			hole.getSwingEventMap().remove(Integer.valueOf(selectedShotPosition));
		} else {
			switch (selectedShotType) {
			case 0:
				int numShots = se.getStrokes();
				numShots--;
				se.setStrokes(numShots);
				break;
			case 9:
				int numPutts = se.getPutts();
				numPutts--;
				se.setPutts(numPutts);
				break;
			default:
				return;
			}
		}
		
		// Numbers below the offset jump to it and later edits count up from there, so edited
		// events sort after the numbers they replace.
		int seqNumber = se.getSequenceNumber();
		if (seqNumber < SEQUENCE_NUMBER_OFFSET) {
			se.setSequenceNumber(SEQUENCE_NUMBER_OFFSET);
		} else {
			se.setSequenceNumber(++seqNumber);
		}
		hole.setScoreEvent(se);
		hole.setIsEdited(true);
	}

	/**
	 * Moves one shot from strokes to putts, optionally dropping its swing record first.
	 */
	public static void changeStrokeShotTypeToPutt(Hole hole, boolean deleteSwingRecord, int selectedShotPosition) {
		ScoreEvent se = hole.getScoreEvent();

		if (deleteSwingRecord) {
			hole.getSwingEventMap().remove(Integer.valueOf(selectedShotPosition));
		}
		int numShots = se.getStrokes();
		numShots--;
		se.setStrokes(numShots);

        // The putt count starts from the hole's own value, as in addShotToHole, while the stroke
        // count above is read from the score event.
        int numPutts = 0;
        if (hole.hasPutts()) {
            numPutts = hole.getPutts();
        }
        numPutts++;
        se.setPutts(numPutts);

		int seqNumber = se.getSequenceNumber();
		if (seqNumber < SEQUENCE_NUMBER_OFFSET) {
			se.setSequenceNumber(SEQUENCE_NUMBER_OFFSET);
		} else {
			se.setSequenceNumber(++seqNumber);
		}
		hole.setScoreEvent(se);
		hole.setIsEdited(true);
	}
	
	/**
	 * Reverse of changeStrokeShotTypeToPutt: one putt becomes one stroke, with the same
	 * sequence-number bump.
	 */
	public static void changePuttShotTypeToStroke(Hole hole) {
		ScoreEvent se = hole.getScoreEvent();

        int numShots = 0;
        if (hole.hasStrokes()) {
            numShots = hole.getStrokes();
        }
        numShots++;
        se.setStrokes(numShots);

		int numPutts = se.getPutts();
		numPutts--;
		se.setPutts(numPutts);

		int seqNumber = se.getSequenceNumber();
		if (seqNumber < SEQUENCE_NUMBER_OFFSET) {
			se.setSequenceNumber(SEQUENCE_NUMBER_OFFSET);
		} else {
			se.setSequenceNumber(++seqNumber);
		}
		hole.setScoreEvent(se);
		hole.setIsEdited(true);
	}

	/**
	 * Flips green-in-regulation and marks the hole edited so a later save writes it.
	 */
	public static void toggleGirValue(Hole hole) {
	    boolean newGir = !hole.isGir();
	    hole.setGir(newGir);
		hole.setIsEdited(true);
	}

	/**
	 * Status posted through setRoundsProcessingStatus for listeners to read with
	 * getProcessingStatus.
	 */
	public static enum RoundsProcessingStatus {
		/** About to start getting file. */
		GETTING_FILE,

		/** About to start parsing file. */
		PARSING_FILE,

		/** Finished parsing the file. */
		PARSING_COMPLETE,

		/** No data exist on the device */
		NO_DATA_AVAILABLE;
	}

	public void onEvent(final RoundListGettingEvent roundsGettingEvent) {
		setRoundsProcessingStatus(RoundsProcessingStatus.GETTING_FILE);
	}

	public void onEvent(final RoundGettingEvent roundGettingEvent) {
		setRoundsProcessingStatus(RoundsProcessingStatus.GETTING_FILE);
	}

	/**
	 * A device refresh only posts a changed event; a local refresh parses the listed files and
	 * rebuilds every derived list.
	 */
	public void onEvent(final AllRoundsRetrievedEvent allRoundsRetrievedEvent) {
		if (!allRoundsRetrievedEvent.isLocalRefresh()) {
			// The Handler binds to the calling thread's Looper, so the changed event is posted on
			// a later pass of that loop, not within this handler.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new GolfDataStatusChangedEvent(true));
				}
			});
		} else {
			List<File> roundFiles = allRoundsRetrievedEvent.getLocalRoundFiles();
			ArrayList<Round> roundsRetreived = new ArrayList<Round>(roundFiles.size());

			// An empty file list leaves existing rounds untouched and only sets the status from
			// what is already loaded.
			if (!roundFiles.isEmpty()) {
				setRoundsProcessingStatus(RoundsProcessingStatus.PARSING_FILE);

				for (File f : roundFiles) {
					try {
						Round round = new Round(f);
						roundsRetreived.add(round);

						// The map is created lazily, sized from the file count, and kept across
						// later refreshes, so earlier files stay mapped.
						if (mRoundFiles == null) {
							mRoundFiles = new HashMap<Integer, CopyOnWriteArrayList<File>>(allRoundsRetrievedEvent.getLocalRoundFiles().size());
						}
						CopyOnWriteArrayList<File> files = mRoundFiles.get(round.getRoundId());
						if (files == null) {
							files = new CopyOnWriteArrayList<File>();
							mRoundFiles.put(round.getRoundId(), files);
						}
						// A file already mapped is not added twice, though its round was still
						// added above; mergeResumedRounds later folds rounds with the same id into
						// one.
						if (files.contains(f)) {
							continue;
						} else {
							files.add(f);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The list is refilled in place, but mergeResumedRounds then assigns a new list to
				// mRounds.
				if (mRounds != null) {
					mRounds.clear();
					mRounds.addAll(roundsRetreived);
				} else {
					mRounds = new ArrayList<Round>(roundsRetreived);
				}
				mergeResumedRounds();

				// Sorting runs after merging because the merge returns rounds in hash-map order;
				// the cache is written only after the lists are rebuilt.
				Collections.sort(mRounds, new Round.RoundsReverseDateComparator());
				createUltimateRoundsList();
				writeRoundsToCache();

				setRoundsProcessingStatus(RoundsProcessingStatus.PARSING_COMPLETE);
			} else {
				if (mRounds != null && !mRounds.isEmpty()) {
					setRoundsProcessingStatus(RoundsProcessingStatus.PARSING_COMPLETE);
				} else {
					setRoundsProcessingStatus(RoundsProcessingStatus.NO_DATA_AVAILABLE);
				}
			}
		}
	}

	/**
	 * Every call posts a changed event, even when the status value is unchanged.
	 */
	public void setRoundsProcessingStatus(final RoundsProcessingStatus processingStatus) {
		mProcessingStatus = processingStatus;
		EventBus.getDefault().post(new GolfDataStatusChangedEvent());
	}

	public RoundsProcessingStatus getProcessingStatus() {
		return mProcessingStatus;
	}

	public ArrayList<Round> getRounds() {
		return mRounds;
	}
	
	/**
	 * Deletes every local file mapped to the round, drops the id from the map once all are
	 * deleted, then clears the round's data through Round.removeRoundData.
	 */
	public void removeLocalRoundFile(Round r) {
		if (mRoundFiles == null || mRoundFiles.isEmpty()) {
			Logger.error(TAG, "Nothing to remove. This shouldn't happen.");
			return;
		} else {
			int roundId = r.getRoundId();
			List<File> files = mRoundFiles.get(roundId);
			if (files != null && !files.isEmpty()) {
				try {
					// The list is copy-on-write, so removing inside this loop does not disturb the
					// iteration, which runs over a snapshot.
					for (File f : files) {
						// A missing file is swapped for its flagged or unflagged twin, and that
						// twin is the one deleted.
						if (!f.exists()) {
							Logger.debug(TAG, "Protobuf: removing inexistent file...updating map of: " + f.getName());
							f = replaceMapFile(f, r);
						}
						if (f.delete()) {
							files.remove(f);

							if (files.isEmpty()) {
								mRoundFiles.remove(roundId);
							}
						} else {
							Logger.error(TAG, "Protobuf: Unable to delete file: " + f.getName());
						}
					}
				} catch (Exception e) {
					Logger.exception(e);
				}
			}
		}
		Round.removeRoundData(r);
	}

	public ArrayList<Round> getUltimateRounds() {
		return mUltimateRounds;
	}

	/**
	 * Returns the first best-holes round for the course, or null when none exists or the lists are
	 * not built yet.
	 */
	public Round getUltimateRoundByCourseId(final int courseId) {
		if (mUltimateRounds != null) {
			for (Round r : mUltimateRounds) {
				if (r.getCourse().getCourseId() == courseId) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Folds rounds that share a round id into one. When both have dates, the one with the earlier
	 * or equal start date absorbs the other; a dated round also absorbs an undated one. E.g. id 7
	 * at 10:00 then id 7 at 09:00: the 09:00 round merges the 10:00 one and takes its place.
	 */
	private void mergeResumedRounds() {
		if (mRounds != null) {
			HashMap<Integer, Round> mergedRounds = new HashMap<Integer, Round>();
			for (Round thisRound : mRounds) {
				Round storedRound = mergedRounds.get(thisRound.getRoundId());
				if (storedRound != null) {
					if (thisRound.getStartRoundDate() != null && (storedRound.getStartRoundDate() == null || !thisRound.getStartRoundDate().after(storedRound.getStartRoundDate()))) {
						thisRound.mergeRound(storedRound);
						mergedRounds.put(thisRound.getRoundId(), thisRound);
					} else {
						storedRound.mergeRound(thisRound);
					}
				} else {
					mergedRounds.put(thisRound.getRoundId(), thisRound);
				}
			}
			mRounds = new ArrayList<Round>(mergedRounds.values());
		}
	}

	/**
	 * Rebuilds mGroupedRounds and mUltimateRounds from mRounds, so it must run after mRounds is
	 * final, and before any caller reads the hole flags it resets.
	 */
	public void createUltimateRoundsList() {
		mGroupedRounds = new HashMap<Integer, ArrayList<Round>>();

		/* get all rounds done on the same course */
		for (Round r : mRounds) {
			// Rounds without a course are left out of every group and keep their old ultimate
			// flags.
			if (r == null || r.getCourse() == null) {
				Logger.error(TAG, "Protobuff: round data incomplete.");
				continue;
			}
			r.clearUltimateFlag();
			ArrayList<Round> groupRounds = mGroupedRounds.get(r.getCourse().getCourseId());
			if (groupRounds != null) {
				groupRounds.add(r);
			} else {
				groupRounds = new ArrayList<Round>();
				groupRounds.add(r);
				mGroupedRounds.put(r.getCourse().getCourseId(), groupRounds);
			}
		}

		/* find ultimate round */
		if (mGroupedRounds != null) {
			mUltimateRounds = new ArrayList<Round>();
			for (Integer courseId : mGroupedRounds.keySet()) {
				Round ultimateRound = null;
				TreeMap<Integer, Hole> ultimateRoundHoleMap = new TreeMap<Integer, Hole>();
				ArrayList<Round> roundsFromGroup = mGroupedRounds.get(courseId);

				// A course with a single round gets no best-holes round.
				if (roundsFromGroup.size() > 1) {
					for (Round currentlyCheckedRound : roundsFromGroup) {
						if (ultimateRound == null) {
							// The first round of the group is copied to give the result its
							// round-level fields; its holes are replaced at the end.
							ultimateRound = new Round(currentlyCheckedRound);
						}

						for (Integer currentlyCheckedHoleNumber : currentlyCheckedRound.getHoleMap().keySet()) {
							Hole currentlyCheckedHole = currentlyCheckedRound.getHoleMap().get(currentlyCheckedHoleNumber);
							Hole ultimateRoundHole = ultimateRoundHoleMap.get(currentlyCheckedHoleNumber);
							// A scored hole already chosen is replaced only by a strictly lower
							// score, so ties keep the earlier round's hole; an unscored chosen
							// hole is replaced by the next hole with that number.
							if (ultimateRoundHole != null && ultimateRoundHole.hasScore()) {
								if (currentlyCheckedHole.hasScore() && currentlyCheckedHole.getScore() < ultimateRoundHole.getScore()) {
									ultimateRoundHole.setIsUltimateRoundHole(false);
									currentlyCheckedHole.setIsUltimateRoundHole(true);
									ultimateRoundHoleMap.put(currentlyCheckedHoleNumber, currentlyCheckedHole);
								} else {
									currentlyCheckedHole.setIsUltimateRoundHole(false);
								}
							} else {
								if (ultimateRoundHole != null) {
									ultimateRoundHole.setIsUltimateRoundHole(false);
								}
								currentlyCheckedHole.setIsUltimateRoundHole(true);
								ultimateRoundHoleMap.put(currentlyCheckedHoleNumber, currentlyCheckedHole);
							}
						}
					}
					// The hole map holds the original Hole objects from the source rounds, not
					// copies.
					ultimateRound.setHoleMap(ultimateRoundHoleMap);
					mUltimateRounds.add(ultimateRound);
				}
			}
		}
	}

	public void storeRounds() {
		writeRoundsToCache();
	}

	private void writeRoundsToCache() {
		if (mRounds != null) {
			FileOutputStream fos = null;
			ObjectOutputStream os = null;
			try {
				// MODE_PRIVATE truncates the cache file, so each write replaces the whole stored
				// list.
				fos = mContext.openFileOutput(ROUNDS_CACHE_FILENAME, Context.MODE_PRIVATE);
				os = new ObjectOutputStream(fos);
				os.writeObject(mRounds);
				Logger.info(TAG, "Successfully wrote scorecards cache to disk");
			} catch (final FileNotFoundException fnf) {
				Logger.warning(TAG, "Failed to write scorecard cache" + fnf.getMessage());
				fnf.printStackTrace();
			} catch (final IOException io) {
				Logger.warning(TAG, "Failed to write scorecard cache" + io.getMessage());
				io.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						Logger.exception(ioe);
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ioe) {
						Logger.exception(ioe);
					}
				}
			}
		}
	}

	/**
	 * Fills mRounds from the cache; a missing or unreadable cache leaves mRounds as it was, null
	 * on first start.
	 */
	@SuppressWarnings("unchecked")
	private void readRoundsFromCache() {
		FileInputStream fis = null;
		ObjectInputStream is = null;
		try {
			fis = mContext.openFileInput(ROUNDS_CACHE_FILENAME);
			is = new ObjectInputStream(fis);
			mRounds = (ArrayList<Round>) is.readObject();
			Logger.info(TAG, "Loaded " + mRounds.size() + " scorecards from the cache.");
		} catch (final FileNotFoundException fnf) {
			Logger.info(TAG, "There are no stored scorecards.");
		} catch (final IOException io) {
			Logger.warning(TAG, "Failed to load scorecards from cache " + io.getMessage());
			io.printStackTrace();
		} catch (final ClassNotFoundException cnf) {
			Logger.warning(TAG, "Corrupt scorecards in workouts cache " + cnf.getMessage());
			cnf.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					Logger.exception(ioe);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					Logger.exception(ioe);
				}
			}
		}
	}

	/**
	 * Copies every asset under the demo asset folder into the app's demo folder, then posts them
	 * as a local refresh so onEvent parses them like downloaded rounds.
	 */
	public void showDemoData() {
		try {
			File demoFilesLocation = new File(DiskUtils.getApplicationPath(mContext) + File.separator + KALBARRI_DEMO_FOLDER);
			demoFilesLocation.mkdirs();

			AssetManager am = mContext.getAssets();
			String[] demoFiles = am.list(KALBARRI_ASSETS_DEMO_FILES_PATH);
			if (demoFiles != null) {
				ArrayList<File> copiedAssetsPaths = new ArrayList<File>();
				for (String demoFile : demoFiles) {
					// Each asset is copied to the app folder, and the copies are then posted to be
					// read as local round files.
					BufferedInputStream bis = new BufferedInputStream(am.open(KALBARRI_ASSETS_DEMO_FILES_PATH + File.separator + demoFile));
					DiskUtils.copyFile(bis, demoFilesLocation.getAbsolutePath() + File.separator + demoFile);
					copiedAssetsPaths.add(new File(demoFilesLocation.getAbsolutePath() + File.separator + demoFile));
				}
				AllRoundsRetrievedEvent allRoundsRetrieveEvent = new AllRoundsRetrievedEvent(copiedAssetsPaths, true);
				EventBus.getDefault().post(allRoundsRetrieveEvent);
			}
		} catch (IOException ioe) {
			Logger.exception(ioe);
		}
	}

	/**
	 * The old message is read from the round's file and copied, so the packets edited below belong
	 * to the copy.
	 */
	public void saveRoundToProtobuff(Round r) {
		Golfevent.GolfMsg origGolfMsg = getMessage(r);
		if (origGolfMsg == null) {
			Logger.error(TAG, "Can't write, original message missing.");
			return;
		}

		Golfevent.GolfMsg golfMsg = copy(origGolfMsg);
		if (golfMsg == null) {
			Logger.error(TAG, "Can't write, copy msg failed.");
			return;
		}
		
		final int wrappersLen = golfMsg.wrapper.length;
		int roundId = r.getRoundId();
		Logger.debug(TAG, "Save protobuf: Wrapper length: " + wrappersLen);

		TreeMap<Integer, Hole> holes = r.getHoleMap();

		List<Golfevent.GolfMsg.PacketWrapper> lwrapper = null;

		Golfevent.GolfMsg newGolfMsg = new Golfevent.GolfMsg();
		newGolfMsg.wrapper = new Golfevent.GolfMsg.PacketWrapper[holes.size()];

		lwrapper = new ArrayList<Golfevent.GolfMsg.PacketWrapper>();
		int oldUnixTime = 0;
		int lastSequenceNum = 0;
		int lastWatchOffsetSeconds = 0;
		// Old packets are kept in order with their round id rewritten; the last one supplies the
		// time, sequence number and watch offset for the new ones, which stay 0 when there are no
		// old packets.
		for (int i = 0; i < wrappersLen; i++) {
			Golfevent.GolfMsg.PacketWrapper wrapper = golfMsg.wrapper[i];

			Golfevent.GolfMsg.GolfEventContents c = wrapper.getGolfeventpacket().contents;
			c.roundId = roundId;
			oldUnixTime = c.unixtime;
			lastSequenceNum = c.sequenceNum;
			lastWatchOffsetSeconds = c.watchOffsetSeconds;
			Logger.debug(TAG, "Save protobuf: saving old msg: " + i + " with roundId: " + roundId);
			lwrapper.add(wrapper);
		}
		int cc = 0;
		// Only holes marked edited get a new packet, appended after all old packets in hole-number
		// order.
		for (Hole h : holes.values()) {
			if (h.getIsEdited()) {
				ScoreEvent oldSe = h.getScoreEvent();
				if (oldSe == null) {
					oldSe = new ScoreEvent();
				}

				long newUnixTime = getUtcTime() / 1000L;
				Logger.debug(TAG, "Save protobuf: oldUT: " + oldUnixTime + " currentUT: " + newUnixTime);
				// The time never moves backward: it is the later of the previous packet's time and
				// now, and it carries forward to later holes.
				if (newUnixTime > oldUnixTime) {
					oldUnixTime = (int) newUnixTime;
				}
				oldSe.setUnixTime(oldUnixTime);
				oldSe.setRoundId(h.getRoundId());
				// The sequence number is the last old packet's value, replacing whatever the edit
				// helpers set.
				oldSe.setSequenceNumber(lastSequenceNum);
				oldSe.setWatchOffsetSeconds(lastWatchOffsetSeconds);
				h.setScoreEvent(oldSe);

				// Read after the score event is replaced; a hole without contents keeps its new
				// score event but adds no packet.
				Golfevent.GolfMsg.GolfEventContents c = h.getGolfEventPacketContents();
				if (c == null) {
					Logger.error(TAG, "GolfEventContents is null. Skipping hole.");
					continue;
				}

				Golfevent.GolfMsg.GolfEventPacket eventPacket = new Golfevent.GolfMsg.GolfEventPacket();
				eventPacket.contents = c;

				Golfevent.GolfMsg.PacketWrapper wrapper = new Golfevent.GolfMsg.PacketWrapper();
				wrapper.setGolfeventpacket(eventPacket);
				Logger.debug(TAG, "Save protobuf: adding new msg: " + cc + " with roundId: " + roundId);
				lwrapper.add(wrapper);
			}
		}

		newGolfMsg.wrapper = new Golfevent.GolfMsg.PacketWrapper[lwrapper.size()];
		for (int iw = 0; iw < lwrapper.size(); iw++) {
			newGolfMsg.wrapper[iw] = lwrapper.get(iw);
		}

		File inputFile = getInputFile(r);
		Logger.debug(TAG, "Save protobuf: file to rename: " + inputFile.getName());
		final String oldName = inputFile.getPath();
		// The output path drops the uploaded flag, e.g. /d/r7__ok.bin is written as /d/r7.bin.
		final String newName = oldName.replace(ROUND_UPLOADED_FLAG, "");
		if (!inputFile.delete()) {
			Logger.error(TAG, "Protobuf: unable to delete for replacement: " + inputFile.getName());
		}
		writeMessage(newGolfMsg, newName);
		final File outputFile = new File(newName);
		// The write counts as done only when the file's length equals the message's serialized
		// size; otherwise the in-memory round and events stay as they were.
		if (!outputFile.exists() || outputFile.length() != newGolfMsg.getSerializedSize()) {
			Logger.error(TAG, "Protobuf: unable to write round file: " + outputFile.getName());
			return;
		}
		// The in-memory round is swapped and listeners told only after the file checks out.
		replaceRound(r);
		EventBus.getDefault().post(new GolfDataStatusChangedEvent(true));
		
		EventBus.getDefault().post(new GolfRoundFilesReadyForCloudEvent(new File(newName)));
	}

	/**
	 * Puts local wall-clock fields into a UTC calendar, so the result is local time read as if it
	 * were UTC: at 14:00 local in a UTC+2 zone it returns the epoch milliseconds of 14:00 UTC.
	 */
	private long getUtcTime() {
		Calendar cnow = Calendar.getInstance();
		Calendar cutc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cutc.set(cnow.get(Calendar.YEAR), cnow.get(Calendar.MONTH), cnow.get(Calendar.DAY_OF_MONTH),
				cnow.get(Calendar.HOUR_OF_DAY), cnow.get(Calendar.MINUTE), cnow.get(Calendar.SECOND));

		long utcTimeMs = cutc.getTimeInMillis();
		return utcTimeMs;
	}
	
	/**
	 * The matching round is removed and r appended at the end, so the list order changes until the
	 * next sort.
	 */
	private void replaceRound(Round r) {
		for (int i = 0; i < mRounds.size(); i++) {
			Round rnd = mRounds.get(i);
			if (rnd.getRoundId() == r.getRoundId()) {
				Logger.debug(TAG, "Protobuf: Replacing round id: " + rnd.getRoundId());
				mRounds.remove(i);
				mRounds.add(r);
				break;
			}
		}
	}

	/**
	 * Returns the parsed message from the round's last mapped file, or null when no file can be
	 * found, the file is empty or parsing fails.
	 */
	private Golfevent.GolfMsg getMessage(Round r) {
		File inputFile = getInputFile(r);
		
		// If the mapped file is gone, its flagged or unflagged twin is tried and swapped into the
		// map.
		if (inputFile != null && !inputFile.exists()) {
			Logger.debug(TAG, "Save protobuf: filename check:" + inputFile.getName() + " Adding " + ROUND_UPLOADED_FLAG + " for check.");
			inputFile = replaceMapFile(inputFile, r);
		}

		Golfevent.GolfMsg golfMsg = null;

		if (inputFile != null && inputFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(inputFile);
			} catch (FileNotFoundException e) {
				Logger.exception(e);
				return null;
			}
			if (in == null) {
				Logger.error(TAG, "Save protobuf:File Input Stream is null. Can't proceed.");
			} else {
				try {
					// The whole file is read in one call sized by available().
					int len = in.available();
					byte[] bytes = new byte[len];
					int readed = in.read(bytes);
					if (len == 0 || readed == 0) {
						Logger.error(TAG, "Save protobuf:Zero bytes read. Can't proceed.");
						in.close();
					} else {
						golfMsg = Golfevent.GolfMsg.parseFrom(bytes);
						Logger.debug(TAG, "Save protobuf: parsing done...");
					}
				} catch (IOException ioe) {
					Logger.exception(ioe);
				} finally {
					try {
						in.close();
					} catch (IOException ioe) {
						Logger.exception(ioe);
					}
				}
			}
		} else {
			Logger.error(TAG, "Input file is null or non existent. Can't proceed.");
		}
		return golfMsg;
	}

	/**
	 * Finds the other spelling of a round file and remaps it. For /d/r7__ok.bin the flagged guess
	 * is /d/r7__ok__ok.bin and the unflagged one is /d/r7.bin; the flagged guess is used only if
	 * it exists.
	 */
	private File replaceMapFile(File file, Round r) {
		String fileName = file.getAbsolutePath();
		String ext = fileName.substring(fileName.lastIndexOf("."));
		String fileNameExt = fileName.replace(ext, ROUND_UPLOADED_FLAG + ext);
		String fileNameRed = "";
		String[] parts = fileName.split(ROUND_UPLOADED_FLAG_SEPARATOR);
		if (parts != null && parts.length > 1) {
			fileNameRed = parts[0] + ext;
		}
		
		File fext = new File(fileNameExt);
		File fred = new File(fileNameRed);
		
		File newFile;
		if (fext.exists()) {
			newFile = fext;
		} else {
			newFile = fred;
		}
		
		List<File> files = mRoundFiles.get(r.getRoundId());
		for (int i = 0; i < files.size(); i++) {
			// Matches by reference, which holds because callers pass the very File object taken
			// from this list.
			if (files.get(i) == file) {
				Logger.debug(TAG, "Save protobuf: replacing old file with the new one: " + fileName);
				files.remove(i);
				files.add(newFile);
				break;
			}
		}
		
		return newFile;
	}

	/**
	 * The last file added for the round is taken as its current file; null when none is mapped.
	 */
	private File getInputFile(Round r) {
		final List<File> roundFiles = mRoundFiles != null ? mRoundFiles.get(r.getRoundId()) : null;
		File inputFile = null;
		if (roundFiles != null && !roundFiles.isEmpty()) {
			inputFile = roundFiles.get(roundFiles.size() - 1);
		} else {
			Logger.error(TAG, "Save protobuf: Can't edit protobuf file since it doesn't exist.");
		}
		return inputFile;
	}

	/**
	 * Serializes into a buffer of exact size and writes it in one call; errors are only printed,
	 * so callers check the written file themselves.
	 */
	private void writeMessage(Golfevent.GolfMsg golfMsg, String fileName) {
		FileOutputStream fos = null;
		try {
			byte[] bout = new byte[golfMsg.getSerializedSize()];

			CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bout);
			golfMsg.writeTo(out);
			File outputFile = new File(fileName);
			fos = new FileOutputStream(outputFile);
			fos.write(bout);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					Logger.exception(ioe);
				}
			}
		}
	}

	/**
	 * Serializing and parsing back gives an independent message, so changes to the copy leave the
	 * original alone; any failure returns null.
	 */
	private Golfevent.GolfMsg copy(Golfevent.GolfMsg golfMsg) {
		Golfevent.GolfMsg newGolfMsg = null;
		try {
			byte[] bout = new byte[golfMsg.getSerializedSize()];

			CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bout);
			golfMsg.writeTo(out);

			newGolfMsg = Golfevent.GolfMsg.parseFrom(bout);

		} catch (IOException ioe) {
			Logger.exception(ioe);
		} catch (Exception e) {
			Logger.exception(e);
		}
		return newGolfMsg;

	}
}
