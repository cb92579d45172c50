/*
 * Defines what a UHF reader offers and the value types that pass through it. Subclasses implement
 * the abstract jobs, override the tag-module jobs that otherwise throw, and list what they run in
 * mSupportedFunctions. Types read from module replies (Version, UID, records, results) have
 * private constructors reached through the protected build and get helpers, while the types a
 * caller supplies have public ones. Every byte holder hands out copies from its getters.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.support.uhf.BaseUhfReader;
import com.ralvivan.support.uhf.util.VarInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UHF RFID reader. getInstance() finds the module of the device (the tag module or the
 * RMU900+) and returns its reader; init() powers and opens it, uninit() closes it. A job that the
 * module does not have throws UnsupportedOperationException.
 */
public abstract class StUhf {
	/**
	 * One constant per job of the API; a reader lists the ones it runs in mSupportedFunctions.
	 */
	public static enum Function {
		IsReady, GetPower, SetPower, GetFrequency, SetFrequency, GetVersion, StartInventorySingleTag,
		StartInventoryWithAntiCollision, InventorySingleStep, StopOperation, ReadDataByUii,
		ReadDataFromSingleTag, ReadDataByUiiAfterIndex, ReadDataFromSingleTagAfterIndex, WriteWordDataByUii,
		WriteWordDataToSingleTag, WriteBlockDataByUii, WriteBlockDataToSingleTag, EraseDataByUii,
		EraseDataFromSingleTag, LockMemByUii, LockMemFromSingleTag, KillTagByUii, KillSingleTag, AddFilter,
		DeleteFilterByIndex, SelectFilterByIndex, GetFilterByIndex, EnterSleepMode, ReadUid
	}

	/** The functions of the module; each one has its executor. */
	protected final List<Function> mSupportedFunctions = new ArrayList<Function>();
	/** Whether the frames sent carry a CRC (and so the replies). */
	protected boolean mIsCrcEnabled = true;
	protected boolean mIsCrcSupportable;

	/**
	 * @return the reader of the device's module, or null when no module answers
	 */
	public static StUhf getInstance() {
		// The IllegalAccessException is printed and becomes null, so callers must check for null
		// either way.
		try {
			return BaseUhfReader.createInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract boolean init();

	public abstract void uninit();

	public abstract boolean isReady();

	/** @return the power (0..127), null when the module gives none, -1 on an error */
	public abstract Integer getPower();

	public abstract boolean setPower(int power);

	public abstract Frequency getFrequency();

	public abstract boolean setFrequency(Frequency frequency);

	public abstract Version getVersion();

	/** Reports each tag found to the listener until stopOperation(). */
	public abstract boolean startInventorySingleTag(OnNewUiiInventoried listener);

	/**
	 * startQ sets the 2^Q slots of each anti-collision round; found tags reach the listener as in
	 * the single-tag inventory.
	 */
	public abstract boolean startInventoryWithAntiCollision(Q startQ, OnNewUiiInventoried listener);

	/**
	 * Ends an inventory started by either start method.
	 */
	public abstract boolean stopOperation();

	public abstract UII inventorySingleStep();

	/** A word count of 0 reads the bank from the pointer to its end. */
	public abstract Result.ReadResult readDataByUii(AccessPassword apwd, Bank bank, int offsetPointerInWords,
			byte readWordCount, UII uii);

	/**
	 * The single-tag form of readDataByUii: no UII is given to pick the tag.
	 */
	public abstract Result.ReadResult readDataFromSingleTag(AccessPassword apwd, Bank bank,
			int offsetPointerInWords, byte readWordCount);

	/**
	 * wordData holds whole words of two bytes; the result's getWords reports how many were
	 * written.
	 */
	public abstract Result.WriteResult writeWordDataByUii(AccessPassword apwd, Bank bank, int offsetPointerInWords,
			byte[] wordData, UII uii);

	public abstract Result.WriteResult writeWordDataToSingleTag(AccessPassword apwd, Bank bank,
			int offsetPointerInWords, byte[] wordData);

	/**
	 * Erases wordCount words of the bank, from the word pointer on, on the tag named by uii.
	 */
	public abstract Result.EraseResult eraseDataByUii(AccessPassword apwd, Bank bank, int offsetPointerInWords,
			byte wordCount, UII uii);

	/**
	 * lockdata supplies the three lock bytes that LockParameter packs.
	 */
	public abstract Result.LockResult lockMemByUii(AccessPassword apwd, LockParameter lockdata, UII uii);

	public abstract Result.KillResult killTagByUii(KillPassword killPwd, UII uii);

	/* the jobs of the tag module */

	public Result.WriteResult writeBlockDataByUii(AccessPassword apwd, Bank bank, int ptr, byte[] data, UII uii) {
		// These defaults throw before returning, so their return values are never seen; a reader
		// whose module has the job overrides it.
		throwUnsupportedFunctionException();
		return null;
	}

	public Result.WriteResult writeBlockDataToSingleTag(AccessPassword apwd, Bank bank, int ptr, byte[] data) {
		throwUnsupportedFunctionException();
		return null;
	}

	/**
	 * Reads from ptr on, with no word count, unlike readDataByUii.
	 */
	public Result.ReadResult readDataByUiiAfterIndex(AccessPassword apwd, Bank bank, int ptr, UII uii) {
		throwUnsupportedFunctionException();
		return null;
	}

	public Result.ReadResult readDataFromSingleTagAfterIndex(AccessPassword apwd, Bank bank, int ptr) {
		throwUnsupportedFunctionException();
		return null;
	}

	public Result.EraseResult eraseDataFromSingleTag(AccessPassword apwd, Bank bank, int ptr, byte cnt) {
		throwUnsupportedFunctionException();
		return null;
	}

	public Result.LockResult lockMemFromSingleTag(AccessPassword apwd, LockParameter lockdata) {
		throwUnsupportedFunctionException();
		return null;
	}

	public Result.KillResult killSingleTag(KillPassword killPwd) {
		throwUnsupportedFunctionException();
		return null;
	}

	/** Stores the selection under the index. */
	public boolean addFilter(int sIndex, SelectionRecord.SelectionCommand sc) {
		throwUnsupportedFunctionException();
		return false;
	}

	public Boolean deleteFilterByIndex(int sIndex) {
		throwUnsupportedFunctionException();
		return null;
	}

	/** Applies the sNum selections from sIndex on to the inventories and single-tag jobs. */
	public Boolean selectFilterByIndex(int sIndex, int sNum) {
		throwUnsupportedFunctionException();
		return null;
	}

	public SelectionRecord[] getFilterByIndex(int sIndex, int sNum) {
		throwUnsupportedFunctionException();
		return null;
	}

	public boolean enterSleepMode() {
		throwUnsupportedFunctionException();
		return false;
	}

	/** @return the module's unique id */
	public UID readUid() {
		throwUnsupportedFunctionException();
		return null;
	}

	/**
	 * Final, so every unsupported job fails the same way with the same message.
	 */
	protected final void throwUnsupportedFunctionException() {
		throw new UnsupportedOperationException("the UHF module does not support this function");
	}

	public interface OnNewUiiInventoried {
		/**
		 * Called once for each UII an inventory reports.
		 */
		void onNewUiiReceived(UII uii);
	}

	/** The module's frequency settings as it takes them: mode, base, start, channels, spacing, hopping. */
	public static final class Frequency {
		private final byte[] bytes;

		public Frequency(byte mode, byte base, byte start, byte channels, byte spacing, byte hopping) {
			// Kept in constructor order, the same order in which buildFrequency reads them from a
			// reply.
			bytes = new byte[] { mode, base, start, channels, spacing, hopping };
		}

		public byte[] getBytes() {
			// A copy, so callers cannot change the stored settings.
			return bytes.clone();
		}
	}

	public static final class Version {
		private final byte[] hardware;
		private final byte[] software;

		/**
		 * Keeps the arrays as given, while the getters copy them out; buildVersion is how readers
		 * reach it.
		 */
		private Version(byte[] hardware, byte[] software) {
			this.hardware = hardware;
			this.software = software;
		}

		public byte[] getHardwareVersion() {
			return hardware.clone();
		}

		public byte[] getSoftwareVersion() {
			return software.clone();
		}
	}

	/** The Q of the anti-collision inventory (2^Q slots). */
	public static final class Q {
		private final byte q;

		public Q(int q) {
			// Only the low byte is kept: Q(4) and Q(260) both give 4.
			this.q = (byte) q;
		}

		public byte getByte() {
			return q;
		}
	}

	public static final class AccessPassword {
		private final byte[] bytes;

		/** @param password 4 bytes */
		public AccessPassword(byte[] password) {
			// Copied in, so later changes to the caller's array do not reach it; keeping to the
			// 4-byte length is left to the caller.
			bytes = password.clone();
		}

		public byte[] getBytes() {
			return bytes.clone();
		}
	}

	public static final class KillPassword {
		private final byte[] bytes;

		/** @param password 4 bytes */
		public KillPassword(byte[] password) {
			// Copied in like AccessPassword, and the length is likewise left to the caller.
			bytes = password.clone();
		}

		public byte[] getBytes() {
			return bytes.clone();
		}
	}

	public static enum Bank {
		RESERVED, UII, TID, USER;

		public byte getByte() {
			// The code is the ordinal, RESERVED 0 up to USER 3, so reordering the constants
			// changes every bank code.
			return (byte) ordinal();
		}
	}

	/**
	 * The lock of a tag: 10 mask bits and 10 action bits, two for each of kill password, access
	 * password, UII, TID and user bank (password lock, permanent lock), the kill password first.
	 */
	public static final class LockParameter {
		private final int bits;

		public LockParameter(int mask, int action) {
			// Both halves are cut to 10 bits, with mask above action: mask 0x3FF with action 0x001
			// gives 0xFFC01.
			bits = (mask & 0x3FF) << 10 | (action & 0x3FF);
		}

		public byte[] getBytes() {
			// Three bytes, high first: 0xFFC01 becomes 0x0F, 0xFC, 0x01, and the top four bits are
			// always zero.
			return new byte[] { (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
		}
	}

	/** A tag's UII: its PC word, whose top five bits count the EPC words, then the EPC. */
	public static final class UII {
		private final byte[] bytes;

		private UII(byte[] bytes) {
			// Stored without a copy; getNewInstanceByBytes passes in a fresh range.
			this.bytes = bytes;
		}

		public static UII getNewInstanceByBytes(byte[] bytes, int offset) throws IllegalArgumentException {
			// A null array, a negative offset or fewer than two bytes at offset throws before the
			// PC is read.
			if (bytes == null || offset < 0 || bytes.length < offset + 2)
				throw new IllegalArgumentException("no UII");
			// The PC's first byte shifted right by 3 is the EPC word count: 0x30 gives 6 words, so
			// 2 + 12 = 14 bytes are taken and any bytes after them are left out.
			int length = 2 + ((bytes[offset] & 0xFF) >> 3) * 2;
			if (bytes.length < offset + length)
				throw new IllegalArgumentException("UII cut short");
			return new UII(Arrays.copyOfRange(bytes, offset, offset + length));
		}

		public byte[] getBytes() {
			return bytes.clone();
		}

		/** @return the length in bytes, PC word included */
		public int getUiiLength() {
			return bytes.length;
		}
	}

	public static final class UID {
		private final byte[] bytes;

		private UID(byte[] bytes) {
			// Stored without a copy; getUid clones the bytes before they get here.
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes.clone();
		}
	}

	public static final class SelectionRecord {
		private final int index;
		private final SelectionCommand command;

		private SelectionRecord(int index, SelectionCommand command) {
			this.index = index;
			this.command = command;
		}

		public int getIndex() {
			return index;
		}

		public SelectionCommand getCommand() {
			return command;
		}

		/** Selects the tags whose bank holds the mask from the bit pointer on. */
		public static final class SelectionCommand {
			private final byte[] bytes;

			public SelectionCommand(Bank bank, int bitPointer, byte[] mask) {
				// The bank byte, then the bit pointer in VarInt's encoding, then the mask, for 1 +
				// pointer length + mask length bytes. The mask is copied, so later changes to it
				// do not reach the command.
				byte[] ptr = VarInt.of(bitPointer).toBytes();
				bytes = new byte[1 + ptr.length + mask.length];
				bytes[0] = bank.getByte();
				System.arraycopy(ptr, 0, bytes, 1, ptr.length);
				System.arraycopy(mask, 0, bytes, 1 + ptr.length, mask.length);
			}

			private SelectionCommand(byte[] bytes) {
				// Takes the bytes as given, for records built from module replies.
				this.bytes = bytes;
			}

			public byte[] getBytes() {
				return bytes.clone();
			}
		}
	}

	/** The outcome of a tag job: the error code is the module's, when it gave one. */
	public abstract static class Result {
		private final boolean success;
		private final Integer errorCode;
		private final UII uii;

		private Result(boolean success, Integer errorCode, UII uii) {
			this.success = success;
			this.errorCode = errorCode;
			this.uii = uii;
		}

		public boolean isSuccess() {
			return success;
		}

		public Integer getErrorCode() {
			return errorCode;
		}

		public UII getUii() {
			return uii;
		}

		public static final class ReadResult extends Result {
			private final byte[] data;

			private ReadResult(boolean success, Integer errorCode, UII uii, byte[] data) {
				super(success, errorCode, uii);
				this.data = data;
			}

			public byte[] getData() {
				// A null data stays null; any other is copied out.
				return data == null ? null : data.clone();
			}
		}

		public static final class WriteResult extends Result {
			private final int words;

			/**
			 * words comes before uii here, unlike the other results; buildWriteResult keeps that
			 * order.
			 */
			private WriteResult(boolean success, Integer errorCode, int words, UII uii) {
				super(success, errorCode, uii);
				this.words = words;
			}

			/** @return the words written */
			public int getWords() {
				return words;
			}
		}

		public static final class EraseResult extends Result {
			private EraseResult(boolean success, Integer errorCode, UII uii) {
				super(success, errorCode, uii);
			}
		}

		public static final class LockResult extends Result {
			private LockResult(boolean success, Integer errorCode, UII uii) {
				super(success, errorCode, uii);
			}
		}

		public static final class KillResult extends Result {
			private KillResult(boolean success, Integer errorCode, UII uii) {
				super(success, errorCode, uii);
			}
		}
	}

	/**
	 * The result constructors are private to StUhf, so readers elsewhere build results only
	 * through these helpers.
	 */
	protected static Result.ReadResult buildReadResult(boolean success, Integer errorCode, UII uii, byte[] data) {
		return new Result.ReadResult(success, errorCode, uii, data);
	}

	protected static Result.WriteResult buildWriteResult(boolean success, Integer errorCode, int words, UII uii) {
		return new Result.WriteResult(success, errorCode, words, uii);
	}

	protected static Result.EraseResult buildEraseResult(boolean success, Integer errorCode, UII uii) {
		return new Result.EraseResult(success, errorCode, uii);
	}

	protected static Result.LockResult buildLockResult(boolean success, Integer errorCode, UII uii) {
		return new Result.LockResult(success, errorCode, uii);
	}

	protected static Result.KillResult buildKillResult(boolean success, Integer errorCode, UII uii) {
		return new Result.KillResult(success, errorCode, uii);
	}

	protected static Frequency buildFrequency(byte[] bytes, int offset) {
		// Needs six bytes from offset, in the order Frequency takes them; fewer throw
		// ArrayIndexOutOfBoundsException.
		return new Frequency(bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3],
				bytes[offset + 4], bytes[offset + 5]);
	}

	protected static Version buildVersion(byte[] hardwareVersion, byte[] softwareVersion) {
		return new Version(hardwareVersion, softwareVersion);
	}

	/** A record as the module sends it: index, size of the record, then the selection. */
	protected static SelectionRecord getSelectionRecord(byte[] bytes) {
		// bytes[0] is the index, read unsigned (0..255).
		return new SelectionRecord(bytes[0] & 0xFF, new SelectionRecord.SelectionCommand(
				Arrays.copyOfRange(bytes, 2, bytes[1] & 0xFF)));
	}

	protected static UID getUid(byte[] bytes) {
		// Copied, so later changes to the reply buffer do not reach the UID.
		return new UID(bytes.clone());
	}
}
