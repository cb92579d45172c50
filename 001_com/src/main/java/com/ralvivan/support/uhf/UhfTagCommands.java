/*
 * Drives the tag module through one shared instance, built on first use. The constructor sets the
 * commander to variable-length replies, appends the tag-only functions to mSupportedFunctions, and
 * gives each listed function its own SlowTransaction, whose resolver supplies this module's
 * opcode. Each command method looks up its transaction, builds a payload, sends it with the
 * current mIsCrcEnabled setting, and turns the reply's status flags and payload bytes into a
 * result. No reply and any caught exception both give null or false. The command methods are
 * synchronized on the instance, so only one command is in flight at a time.
 */
package com.ralvivan.support.uhf;

import android.os.SystemClock;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.uhf.RfidProtocol.Frame.CommandField.StUhfOpCode;
import com.ralvivan.support.uhf.RfidProtocol.Frame.Payload.PayloadBuilder;
import com.ralvivan.support.uhf.RfidProtocol.Response;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.AckListener;
import com.ralvivan.support.uhf.RfidProtocol.Transaction.SyncTransaction.SizedTransaction.SlowTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 标签模块
 * <p/>
 */
public final class UhfTagCommands extends BaseUhfReader<SlowTransaction> {
	/**
	 * Created lazily on first getModuleInstance() and then shared by every caller.
	 */
	static UhfTagCommands moduleInstance;

	/**
	 * The class lock makes the null check and the construction one step, so two threads calling at
	 * once still get the same instance.
	 */
	static synchronized UhfTagCommands getModuleInstance() throws IllegalAccessException {
		if (moduleInstance == null) {
			moduleInstance = new UhfTagCommands();
		}
		return moduleInstance;
	}

	private UhfTagCommands() throws IllegalAccessException {
		// super() has to run first, because the lines below use commander, mSupportedFunctions and
		// executors.
		super();
		// Replies of this module have a length field of one or more bytes (7 bits each).
		commander.setFixedLength(false);

		// These are appended to whatever the list already holds, so the loop below gives these
		// functions and the earlier ones a transaction.
		mSupportedFunctions.add(StUhf.Function.AddFilter);
		mSupportedFunctions.add(StUhf.Function.DeleteFilterByIndex);

		mSupportedFunctions.add(StUhf.Function.EraseDataFromSingleTag);
		mSupportedFunctions.add(StUhf.Function.KillSingleTag);

		mSupportedFunctions.add(StUhf.Function.LockMemFromSingleTag);
		mSupportedFunctions.add(StUhf.Function.SelectFilterByIndex);
		mSupportedFunctions.add(StUhf.Function.GetFilterByIndex);

		mSupportedFunctions.add(StUhf.Function.WriteBlockDataByUii);
		mSupportedFunctions.add(StUhf.Function.WriteBlockDataToSingleTag);
		mSupportedFunctions.add(StUhf.Function.EnterSleepMode);
		mSupportedFunctions.add(StUhf.Function.ReadUid);

		// Every function in the list at this point needs a case in getRlmOpCode, because a
		// function without one makes the resolver throw IllegalArgumentException.
		for (int i = 0; i < mSupportedFunctions.size(); i++) {
			StUhf.Function opCode = mSupportedFunctions.get(i);
			executors.put(opCode, new SlowTransaction(commander, new RlmOpCodeResolver(opCode)));
		}

		// Served by the read commands with length 0, so no transaction of their own
		mSupportedFunctions.add(StUhf.Function.ReadDataByUiiAfterIndex);
		mSupportedFunctions.add(StUhf.Function.ReadDataFromSingleTagAfterIndex);

	}

	@Override
	public synchronized StUhf.Result.WriteResult writeBlockDataByUii(StUhf.AccessPassword apwd,
																	 StUhf.Bank bank, int ptr,
																	 byte[] data, StUhf.UII uii) {
		// The payload carries the access password, the bank byte, the start pointer, the data and
		// the target UII, in the order withWriteData takes them.
		SlowTransaction executor = getExecutor(StUhf.Function.WriteBlockDataByUii);
		try {
			PayloadBuilder pld = new PayloadBuilder()
					.withWriteData(apwd.getBytes(), bank.getByte(), ptr, data, uii.getBytes());
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			byte[] bp = acknowledge.getPayload();
			// On failure the error code is payload byte 0, but it is read only when status flag 0
			// is set and the payload is not empty; otherwise it stays 0. Byte 1, when present, is
			// passed on as the length.
			if (!acknowledge.getStatus().isOk()) {
				// 写入失败
				Integer errorCode = 0;
				if (acknowledge.getStatus().isFlagSet(0) && bp.length > 0) {
					errorCode = bp[0] & 0xff;
				}
				int len = 0;
				if (bp.length >= 2) {
					len = bp[1] & 0xff;
				}
				return buildWriteResult(false, errorCode, len, uii);
			}
			// On success the count is in 16-bit words, found by integer division: 6 data bytes
			// give 3 and 5 bytes give 2.
			return buildWriteResult(true, null, data.length / 2, uii);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public synchronized StUhf.Result.WriteResult writeBlockDataToSingleTag(StUhf.AccessPassword apwd,
																		   StUhf.Bank bank, int ptr,
																		   byte[] data) {
		// The reply opens with the UII of whichever tag answered, so the fields of a failure reply
		// are read at offsets after it.
		SlowTransaction executor = getExecutor(StUhf.Function.WriteBlockDataToSingleTag);
		try {
			PayloadBuilder pld = new PayloadBuilder()
					.withData(apwd.getBytes(), bank.getByte(), ptr, data);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			byte[] bp = acknowledge.getPayload();
			// The UII is parsed before the status is checked, so a failed result still names the
			// tag.
			StUhf.UII uii = StUhf.UII.getNewInstanceByBytes(bp, 0);
			if (!acknowledge.getStatus().isOk()) {
				// 写入失败
				Integer errorCode = 0;
				// With a UII length of 14, the error code is byte 14, and byte 15 is used as the
				// length only when the payload has at least 16 bytes.
				if (acknowledge.getStatus().isFlagSet(0) && bp.length > uii.getUiiLength()) {
					errorCode = bp[uii.getUiiLength()] & 0xff;
				}
				int len = 0;
				if (bp.length >= uii.getUiiLength() + 2) {
					len = bp[uii.getUiiLength() + 1] & 0xff;
				}
				return buildWriteResult(false, errorCode, len, uii);
			}
			return buildWriteResult(true, null, data.length / 2, uii);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized StUhf.Result.ReadResult readDataFromSingleTagAfterIndex(StUhf.AccessPassword apwd, StUhf.Bank bank, int ptr)
			throws IllegalStateException {
		// This calls another synchronized method on the same object, and Java monitors are
		// reentrant, so the call does not block on the lock it already holds.
		return readDataFromSingleTag(apwd, bank, ptr, (byte) 0);// 长度位置填0,读整个bank区
	}

	@Override
	public synchronized StUhf.Result.ReadResult readDataByUiiAfterIndex(StUhf.AccessPassword apwd, StUhf.Bank bank, int ptr, StUhf.UII realUii)
			throws IllegalStateException {
		return readDataByUii(apwd, bank, ptr, (byte) 0, realUii);// 长度位置填0,读整个bank区
	}

	@Override
	public synchronized StUhf.Result.EraseResult eraseDataFromSingleTag(StUhf.AccessPassword apwd, StUhf.Bank bank, int ptr, byte cnt) {
		// A success reply's payload starts with the tag's UII. A failure returns a null UII, and
		// its error code is set only when status flag 0 is set.
		SlowTransaction executor = getExecutor(StUhf.Function.EraseDataFromSingleTag);
		try {
			PayloadBuilder pld = new PayloadBuilder()
					.withEraseFromSingleTag(apwd.getBytes(), bank.getByte(), ptr, cnt);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				StUhf.UII uii = StUhf.UII.getNewInstanceByBytes(acknowledge.getPayload(), 0);
				return buildEraseResult(isOk, null, uii);
			}
			boolean isEcAppend = acknowledge.getStatus().isFlagSet(0);
			Integer ec = null;
			if (isEcAppend) {
				// 只在ECAPPEND为1败才解释这个值
				ec = acknowledge.getPayload()[0] & 0xff;
			}
			return buildEraseResult(isOk, ec, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized StUhf.Result.LockResult lockMemFromSingleTag(StUhf.AccessPassword apwd,
																	 StUhf.LockParameter lockdata) {
		// The reply is handled as in eraseDataFromSingleTag: a UII on success, and an error code
		// only under flag 0 on failure.
		SlowTransaction executor = getExecutor(StUhf.Function.LockMemFromSingleTag);
		try {
			PayloadBuilder pld = new PayloadBuilder().withLockOnly(apwd.getBytes(), lockdata.getBytes());
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				StUhf.UII uii = StUhf.UII.getNewInstanceByBytes(acknowledge.getPayload(), 0);
				return buildLockResult(isOk, null, uii);
			}
			boolean isEcAppend = acknowledge.getStatus().isFlagSet(0);
			Integer ec = null;
			if (isEcAppend) {
				// 只在ECAPPEND为1败才解释这个值
				ec = acknowledge.getPayload()[0] & 0xff;
			}
			return buildLockResult(isOk, ec, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized StUhf.Result.KillResult killSingleTag(StUhf.KillPassword killPwd) {
		// Only the kill password is sent. Its reply is handled as in eraseDataFromSingleTag.
		SlowTransaction executor = getExecutor(StUhf.Function.KillSingleTag);
		try {
			PayloadBuilder pld = new PayloadBuilder().withKillOnly(killPwd.getBytes());
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				StUhf.UII uii = StUhf.UII.getNewInstanceByBytes(acknowledge.getPayload(), 0);
				return buildKillResult(isOk, null, uii);
			}
			boolean isEcAppend = acknowledge.getStatus().isFlagSet(0);
			Integer ec = null;
			if (isEcAppend) {
				// 只在ECAPPEND为1败才解释这个值
				ec = acknowledge.getPayload()[0] & 0xff;
			}
			return buildKillResult(isOk, ec, null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*************************** filter commands********************************/

	@Override
	public synchronized boolean addFilter(int sIndex, StUhf.SelectionRecord.SelectionCommand sc) {
		// The index is cast to a byte, so values above 127 wrap: 200 is sent as 0xC8. The result
		// is true only for an OK status; no reply, a failure status and any exception all give
		// false.
		SlowTransaction executor = getExecutor(StUhf.Function.AddFilter);
		try {
			PayloadBuilder pld = new PayloadBuilder().withSelection((byte) sIndex, sc);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return false;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				return true;
			}
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized Boolean deleteFilterByIndex(int sIndex) {
		SlowTransaction executor = getExecutor(StUhf.Function.DeleteFilterByIndex);
		try {
			// Returns a boxed Boolean, but every path gives true or false, never null.
			PayloadBuilder pld = new PayloadBuilder().withIndex((byte) sIndex);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return false;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				return true;
			}
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized Boolean selectFilterByIndex(int sIndex, int sNum) {
		SlowTransaction executor = getExecutor(StUhf.Function.SelectFilterByIndex);
		try {
			// Both the start index and the count are cut to one byte each before they are sent.
			PayloadBuilder pld = new PayloadBuilder().withIndexCount((byte) sIndex, (byte) sNum);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return false;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				return true;
			}
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized StUhf.SelectionRecord[] getFilterByIndex(int sIndex, int sNum) {
		// Records reach this method through a listener rather than the send() reply. The send()
		// reply only says whether the request was accepted.
		final SlowTransaction executor = getExecutor(StUhf.Function.GetFilterByIndex);
		// The listener adds on the serial read thread while this thread copies, so the list is
		// synchronized.
		final List<StUhf.SelectionRecord> srs = Collections.synchronizedList(new ArrayList<StUhf.SelectionRecord>());
		try {
			// The listener is set before send() so that records arriving while send() is still
			// running are not missed.
			executor.setListener(new AckListener() {

				@Override
				public void handle(Response acknowledge) {
					// Only replies with an OK status that parse to a non-null record are kept. A
					// parse exception drops that one record and is only printed.
					if (acknowledge.getStatus().isOk()) {
						byte[] pld = acknowledge.getPayload();
						try {
							StUhf.SelectionRecord sr = getSelectionRecord(pld);
							if (sr != null) {
								srs.add(sr);
							}
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				}
			});
			PayloadBuilder pld = new PayloadBuilder().withIndexCount((byte) sIndex, (byte) sNum);
			Response acknowledge = executor.send(mIsCrcEnabled, pld);
			if (acknowledge == null) {
				return null;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			if (isOk) {
				// give the listener time to collect the records
				SystemClock.sleep(2 * 1000);
				// After the fixed two-second wait, the array is sized from the records collected
				// so far. Records that arrive later, even during the copy, are not returned. If
				// none arrived, the result is an empty array rather than null.
				StUhf.SelectionRecord[] ret = new StUhf.SelectionRecord[srs.size()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = srs.get(i);
				}
				return ret;
			}
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized boolean enterSleepMode() throws IllegalStateException {
		SlowTransaction executor = getExecutor(StUhf.Function.EnterSleepMode);
		try {
			// An empty builder array is passed, so the frame carries no payload.
			Response acknowledge = executor.send(mIsCrcEnabled, new PayloadBuilder[0]);
			if (acknowledge == null) {
				return false;
			}
			boolean isOk = acknowledge.getStatus().isOk();
			// An OK status is not enough here: if flag 0 is also set, the result is false.
			if (isOk && !acknowledge.getStatus().isFlagSet(0)) {

				return true;
			}
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized StUhf.UID readUid() throws IllegalStateException {
		SlowTransaction executor = getExecutor(StUhf.Function.ReadUid);
		try {
			Response ack = executor.send(mIsCrcEnabled, new PayloadBuilder[0]);
			// A UID is parsed only when the status is OK and flag 0 is set; every other reply
			// gives null.
			if (ack != null && ack.getStatus().isOk()) {
				if (ack.getStatus().isFlagSet(0)) {
					byte[] bs = ack.getPayload();
					return getUid(bs);
				}
			}
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/** ********************************OpCodeResolver*********************************************************************************************************** */

	/**
	 * This module's opcode of each function. Replies are matched on it, so each is distinct and
	 * within 0..0x7F. GetVersion has the RMU900+'s code, so that the probe of createInstance
	 * finds either module.
	 */
	static int getRlmOpCode(StUhf.Function function) {
		switch (function) {
			case GetVersion: return 0x07;
			case IsReady: return 0x20;
			case GetPower: return 0x21;
			case SetPower: return 0x22;
			case GetFrequency: return 0x23;
			case SetFrequency: return 0x24;
			case StartInventorySingleTag: return 0x30;
			case StartInventoryWithAntiCollision: return 0x31;
			case StopOperation: return 0x32;
			case InventorySingleStep: return 0x33;
			case ReadDataByUii: return 0x40;
			case ReadDataFromSingleTag: return 0x41;
			case WriteWordDataByUii: return 0x42;
			case WriteWordDataToSingleTag: return 0x43;
			case WriteBlockDataByUii: return 0x44;
			case WriteBlockDataToSingleTag: return 0x45;
			case EraseDataByUii: return 0x46;
			case EraseDataFromSingleTag: return 0x47;
			case LockMemByUii: return 0x48;
			case LockMemFromSingleTag: return 0x49;
			case KillTagByUii: return 0x4A;
			case KillSingleTag: return 0x4B;
			case AddFilter: return 0x50;
			case DeleteFilterByIndex: return 0x51;
			case SelectFilterByIndex: return 0x52;
			case GetFilterByIndex: return 0x53;
			case EnterSleepMode: return 0x60;
			case ReadUid: return 0x61;
			// ReadDataByUiiAfterIndex and ReadDataFromSingleTagAfterIndex have no case and would
			// throw here, which is why the constructor adds them only after the transaction loop.
			default: throw new IllegalArgumentException(function.name());
		}
	}

	/**
	 * A new resolver is created per function, and it works the code out from the stored function
	 * on every call. Frames and reply matching for this module therefore use the codes from
	 * getRlmOpCode.
	 */
	private final class RlmOpCodeResolver extends StUhfOpCode {
		public RlmOpCodeResolver(StUhf.Function function) {
			super(function);
		}

		@Override
		public int getCode() {
			return getRlmOpCode(function);
		}
	}

}
