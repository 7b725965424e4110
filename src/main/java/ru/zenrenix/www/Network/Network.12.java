package ru.zenrenix.www.Network;

import android.os.Bundle;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.TariffShifts;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.SaveFileParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.SaveFileAT;
import ru.zenrenix.www.utils.Utils;

/**
 * Decodes incoming message payloads from inBuffer, always starting at offset 0. Integers take 4
 * bytes and are read with ByteaToInt. Strings are a 4-byte length followed by that many bytes,
 * decoded with charsetName. Results go out through sendDataHandler under numeric codes, and
 * replies go out through writeCache.
 */
public class Network {

    private OrderListItem currentOrder;
    private ArrayList<SoundStorage.Sound> soundList;
    private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList;
    private byte[] inBuffer;
    private String charsetName;
    private DelayCounter delayCounterPing;
    private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;
    private boolean ignoreNextOrderCancelDispMsg;
    private boolean ignoreNextOrderAnotherDriverMsg;

    /**
     * Guards a count or length read from the wire before it sizes an allocation or a copy.
     * itemSize is the fewest bytes one item can take. The long cast keeps size * itemSize from
     * overflowing int. Example: 3 items of at least 12 bytes at offset 8 need a buffer of at least
     * 44 bytes. A negative size always throws.
     */
    private int checkSize(int size, int offset, int itemSize) {
        if (size < 0 || (long) size * itemSize > inBuffer.length - offset)
            throw new IndexOutOfBoundsException("size " + size + " at offset " + offset);
        return size;
    }

	/**
	 * Parses a comma-separated list of minute values and keeps at most 8 non-zero ones. Non-digit
	 * characters are skipped, not treated as separators. Example: "5, 10,0,x15" gives [5, 10, 15].
	 * The handler is notified only when the text differs from the previous one. The first message
	 * always differs because the stored text starts as null.
	 */
	private void recvMinutesTemplates() {
		int offset = 0;		
		int len = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		
		String str;
		str =  Utils.ByteaToString(inBuffer, offset, len, charsetName);
		
		if (str.equals(lastMinutesTemplatesStr) == false) {
			int[] minutes;
			if (len > 0) {
				int j = 0;
				String value = "";
				int[] min = new int[8];
				for (int i = 0; i < len; i++) {
					if (str.charAt(i) >= '0' && str.charAt(i) <= '9')
						value += str.charAt(i);
					
					// The last character also ends a token, so a value without a trailing comma is
					// still kept.
					if (str.charAt(i) == ',' || i == len - 1) {
						if (value.equals("") == false) {
							int v = 0;
							try {
								v = Integer.parseInt(value);
							} catch (NumberFormatException e) {
							}
							// Zero and unparsable values (parse failure leaves v at 0) are
							// dropped, and values beyond the eighth are ignored.
							if (v != 0) {
								if (j < min.length) {
									min[j] = v;
									j++;
								}
							}
						}
						value = "";
					}
				}
				minutes = new int[j];
				System.arraycopy(min, 0, minutes, 0, j);
			} else
				minutes = new int[0];
	
			Bundle b = new Bundle();
			b.putIntArray("minutes", minutes);
			sendDataHandler(46, b);
			
			lastMinutesTemplatesStr = str;
		}
	}

	/**
	 * A flag byte of 1 means the full template list follows. Otherwise only the version is sent,
	 * and the list is requested when that version differs from the stored one. Each entry takes at
	 * least its 4-byte length, hence itemSize 4.
	 */
	private void recvMessageTemplates() {
		int offset = 0;		
		
		int version = Utils.ByteaToInt(inBuffer, offset);  	offset += 4;
		boolean notOnlyVersion = inBuffer[offset++] == 1;		
		if (notOnlyVersion) {
			int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			msgTemplatesList = new ArrayList<String>(checkSize(count, offset, 4));
			for (int i = 0; i < count; i++) {						
				int len = Utils.ByteaToInt(inBuffer, offset); 	offset += 4;
				
				String name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;

				// Empty template names are dropped, so the list can be shorter than count.
				if (name.equals("") == false) {
					msgTemplatesList.add(name);
				}
			}
			Bundle b = new Bundle();
			b.putInt("version", version);
			sendDataHandler(47, b);
		} else {		
			if (version != DrvMessages.getVersionTemplates())
				getInstance().sendMsgTemplateReq();					
		}
	}

	/**
	 * The extra-info target is switched to CHANGED_ORDER even when the order id does not match the
	 * current order.
	 */
	private void recvResendChangedOrder() {
        meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.CHANGED_ORDER;

        int offset = 0;

        int orderId = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int strsize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String order = Utils.ByteaToString(inBuffer, offset, strsize, charsetName);

        // The current order is replaced and acknowledged only when the ids match. A message for
        // any other order has no further effect.
        if (Orders.getCurrentOrder() != null) {
            if (Orders.getCurrentOrder().id == orderId) {
                currentOrder = new OrderListItem();
                currentOrder.id = orderId;
                parseOrder(order, currentOrder);

                writeCache(new OutMessage((short) 12, 0));
            }
        }
	}

	/**
	 * The flag is set before the handler runs and before confirmation 57 is sent. Any non-zero
	 * first byte counts as success.
	 */
	private void recvOrderFinishedByDisp() {
		ignoreNextOrderCancelDispMsg = true;

		int offset = 0;
		boolean success = inBuffer[offset] != 0;

		Bundle b = new Bundle();
		b.putBoolean("success", success);

		sendDataHandler(52, b);

		// confirm
		writeCache(new OutMessage((short) 57, 0));
	}

    private ArrayList<String> msgTemplatesList;
    private String lastMinutesTemplatesStr;

    /**
     * The flag is set before notifying, then the message is acknowledged with 44.
     */
    private void recvCantGetOrderCrewOnBreak() {
        ignoreNextOrderAnotherDriverMsg = true;
        sendDataHandler(55, null);
        writeCache(new OutMessage((short) 44, 0));
    }

    private void recvBlockTime() {
        int offset = 0;
        int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putInt("blockPeriodSeconds", blockPeriodSeconds);
        sendDataHandler(56, b);
    }

    private ArrayList<Tariff> tariffsList = null;

    /**
     * Count and version both come before the records. Each record is an id, a length-prefixed name
     * and length-prefixed raw exec bytes, so it takes at least 12 bytes. exec is copied as-is, and
     * checking its length first keeps arraycopy within the buffer.
     */
    private void recvTariffs() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        tariffsList = new ArrayList<>(checkSize(count, offset, 12));
        for (int i = 0; i < count; i++) {
            Tariff t = new Tariff();
            t.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            t.name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            t.exec = new byte[checkSize(len, offset, 1)];
            System.arraycopy(inBuffer, offset, t.exec, 0, len);
            offset += len;
            tariffsList.add(t);
        }
        Bundle b = new Bundle();
        b.putInt("version", version);
        sendDataHandler(40, b);
    }

    private ArrayList<TMDriverClasses.TermAccount> termAccounts;

    /**
     * Each record is two length-prefixed strings, so it takes at least 8 bytes.
     */
    private void recvTermAccounts() {
        int offset = 0;

        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        termAccounts = new ArrayList<>(checkSize(count, offset, 8));
        for (int i = 0; i < count; i++) {
            TMDriverClasses.TermAccount ta = new TMDriverClasses.TermAccount();
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ta.paySystem = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ta.account = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            termAccounts.add(ta);
        }
        sendDataHandler(59);
    }

    private ArrayList<TMDriverClasses.TariffShift> tariffShiftsList = null;

    /**
     * A version mismatch requests the full shift list with 81. The second int is passed on as "id"
     * whether or not that request went out.
     */
    private void recvTariffShiftsVersion() {
        int offset = 0;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        if (version != TariffShifts.getVersion()) {
            writeCache(new OutMessage((short) 81, 0));
        }

        Bundle b = new Bundle();
        b.putInt("id", Utils.ByteaToInt(inBuffer, offset));

        sendDataHandler(61, b);
    }

    /**
     * Uses the same record layout as recvTariffs: id, name, exec, at least 12 bytes each.
     */
    private void recvTariffShifts() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        tariffShiftsList = new ArrayList<>(checkSize(count, offset, 12));
        for (int i = 0; i < count; i++) {
            TMDriverClasses.TariffShift ts = new TMDriverClasses.TariffShift();
            ts.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ts.name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ts.exec = new byte[checkSize(len, offset, 1)];
            System.arraycopy(inBuffer, offset, ts.exec, 0, len);
            offset += len;
            tariffShiftsList.add(ts);
        }
        Bundle b = new Bundle();
        b.putInt("version", version);
        sendDataHandler(62, b);
    }

    /**
     * The release time arrives as unix seconds and is stored in milliseconds. On any failure the
     * error is logged and no message is sent.
     */
    private void recvDriverReleaseParkAndTime() {
        int offset = 0;

        try {
            TMDriverClasses.DriverRelease driverRelease = new TMDriverClasses.DriverRelease();

            driverRelease.parkId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            int releaseTime = Utils.ByteaToInt(inBuffer, offset);
            driverRelease.time = Utils.unixTime2Date(releaseTime).getTime();

            Bundle b = new Bundle();
            b.putSerializable("driverRelease", driverRelease);
            sendDataHandler(71, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private boolean extraServerTimeReceived;

    /**
     * The delta is server time minus local time in milliseconds. A local clock 5 s behind gives
     * +5000. The received flag is set only after the handler call returns.
     */
    private void recvExtraServerTime() {
        int offset = 0;

        try {
            int serverTime = Utils.ByteaToInt(inBuffer, offset);
            long serverTimeDelta =  Utils.unixTime2Date(serverTime).getTime() - System.currentTimeMillis();

            Bundle b = new Bundle();
            b.putLong("serverTimeDelta", serverTimeDelta);
            sendDataHandler(72, b);
            extraServerTimeReceived = true;
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvDontShowParks() {
        try {
            Bundle b = new Bundle();
            b.putBoolean("dontShowParks", inBuffer[0] == 1);
            sendDataHandler(77, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvFastGetOrderButton() {
        int offset = 0;

        try {
            Bundle b = new Bundle();
            b.putBoolean("useFastGetOrderButton", inBuffer[offset++] == 1);
            // The minute value is passed on as a signed byte.
            b.putByte("fastGetOrderButtonMinute", inBuffer[offset]);
            sendDataHandler(78, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvTemplateForFreeOrder() {
        int offset = 0;

        try {
            int len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            String templateNormalOrder = Utils.ByteaToString(inBuffer, offset, len, charsetName);
            offset += len;

            len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            String templatePriorOrder = Utils.ByteaToString(inBuffer, offset, len, charsetName);

            Bundle b = new Bundle();
            b.putString("templateNormalOrder", templateNormalOrder);
            b.putString("templatePriorOrder", templatePriorOrder);
            sendDataHandler(79, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private ArrayList<ClientGroupsAccess> clientNameAccess;

    /**
     * Each entry is a group id and an access code, 4 bytes each. If the payload is cut short, the
     * field keeps the entries parsed so far.
     */
    private void recvClientGroupsAccessSettings() {
        int offset = 0;

        try {
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            clientNameAccess = new ArrayList<>(checkSize(count, offset, 8));

            for (int i = 0; i < count; i++) {
                ClientGroupsAccess cga = new ClientGroupsAccess();
                cga.clientGroupId = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int access = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                cga.access = Enums.CommonAccessEnum.parseOf(access);
                clientNameAccess.add(cga);
            }

            sendDataHandler(80);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Layout is byte, int, byte, int (10 bytes). Only a byte equal to 1 counts as true.
     */
    private void recvAtPlaceButtonSetting() {
        int offset = 0;

        try {
            boolean useEnableButtonAtPlaceInTime = inBuffer[offset++] == 1;

            int enableButtonAtPlaceInTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean useEnableButtonAtPlaceInRadius = inBuffer[offset++] == 1;

            int enableButtonAtPlaceInRadius = Utils.ByteaToInt(inBuffer, offset);

            Bundle b = new Bundle();
            b.putBoolean("useEnableButtonAtPlaceInTime", useEnableButtonAtPlaceInTime);
            b.putInt("enableButtonAtPlaceInTime", enableButtonAtPlaceInTime);
            b.putBoolean("useEnableButtonAtPlaceInRadius", useEnableButtonAtPlaceInRadius);
            b.putInt("enableButtonAtPlaceInRadius", enableButtonAtPlaceInRadius);
            sendDataHandler(81, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvTaximetrSoundPlayRules() {
        int offset = 0;

        try {
            int startSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            int finishSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);

            Bundle b = new Bundle();
            b.putInt("startSoundPlayRules", startSoundPlayRules);
            b.putInt("finishSoundPlayRules", finishSoundPlayRules);
            sendDataHandler(82, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * With the flag set, each record also carries a file body, saved as "<id>.s". soundList then
     * stays empty, and code 84 is sent. Without the flag, only ids and hashes are collected into
     * soundList, and code 83 is sent.
     */
    private void recvSounds() {
        int offset = 0;

        try {
            int version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean notOnlyVersion = inBuffer[offset++] == 1;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            soundList = new ArrayList<>(checkSize(count, offset, 8));
            for (int i = 0; i < count; i++) {
                int id = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int len = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String hash = Utils.ByteaToString(inBuffer, offset, len, charsetName);
                offset += len;
                if (notOnlyVersion) {
                    int execLen = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    final byte[] body = new byte[checkSize(execLen, offset, 1)];
                    System.arraycopy(inBuffer, offset, body, 0, execLen);
                    offset += execLen;
                    try {
                        if (Core.getMainActivity() != null) {
                            // The anonymous Runnable can only capture final locals, so id and body
                            // are held in final variables.
                            final int theId = id;
                            Core.getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new SaveFileAT().execute(new SaveFileParam(theId, String.valueOf(theId) + ".s", SoundStorage.getHandler(), body));
                                }
                            });
                        } else {
                            // There is no activity to save through, so the reported version
                            // becomes -1 instead of the server's value.
                            version = -1;
                        }
                    } catch (ExceptionInInitializerError e) {
                        // On this error the reported version becomes 0 instead of the server's
                        // value.
                        version = 0;
                    }
                } else {
                    SoundStorage.Sound s = new SoundStorage.Sound();
                    s.id = id;
                    s.hash = hash;
                    soundList.add(s);
                }
            }
            if (notOnlyVersion == false) {
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(83, b);
            } else {
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(84, b);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Works like recvMessageTemplates. The rule list is sent only when the flag byte is 1;
     * otherwise a version mismatch triggers a request. Each rule takes at least 12 bytes: id, name
     * length and exec length.
     */
    private void recvSoundPlayRules() {
        int offset = 0;

        try {
            int version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean notOnlyVersion = inBuffer[offset++] == 1;
            if (notOnlyVersion) {
                int count = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                soundPlayRuleList = new ArrayList<>(checkSize(count, offset, 12));
                for (int i = 0; i < count; i++) {
                    SoundStorage.SoundPlayRule spr = new SoundStorage.SoundPlayRule();
                    spr.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int len = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    spr.name = Utils.ByteaToString(inBuffer, offset, len, charsetName);
                    offset += len;
                    int execLen = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    spr.exec = new byte[checkSize(execLen, offset, 1)];
                    System.arraycopy(inBuffer, offset, spr.exec, 0, execLen);
                    offset += execLen;
                    soundPlayRuleList.add(spr);
                }
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(85, b);
            } else {
                if (version != SoundStorage.getVersionSoundPlayRule()) {
                    getInstance().sendSoundPlayRuleListReq();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private boolean useDelayPingStatistics;

    /**
     * Only type 1 is handled; other types are read and ignored. Each type 1 message also clears
     * the ping delay list.
     */
    private void recvStatisticsOptions() {
        try {
            int offset = 0;
            int type = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            switch (type) {
                case 1:
                    useDelayPingStatistics = inBuffer[offset] == 1;
                    delayCounterPing.clearList();
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private OrderFilter[] orderFilters;

    /**
     * Each filter takes at least 9 bytes: a 4-byte type, a 1-byte use flag and a 4-byte value
     * length. The value is only parsed for OrderDistances; for other types it is read and dropped.
     */
    private void recvOrderFilters() {
        try {
            int offset = 0;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            orderFilters = new OrderFilter[checkSize(count, offset, 9)];
            for (int i = 0; i < count; i++) {
                OrderFilter orderFilter = new OrderFilter();
                orderFilter.type = Utils.ByteaToInt(inBuffer, offset); offset += 4;
                orderFilter.use = inBuffer[offset++] == 1;
                int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
                String value = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
                switch (OrderFiltersEnum.value(orderFilter.type)) {
                    case OrderDistances:
                        // Example: "10;3;5" becomes "10", "3", "5", which sortDistance then
                        // orders.
                        String[] values = value.split(";"); // divide values by split char
                        for (String v : values) {
                            orderFilter.values.add(v.replaceAll(";", "")); // clear remained split chars
                        }
                        orderFilter.values = Utils.sortDistance(orderFilter.values);
                        break;
                }
                orderFilters[i] = orderFilter;
            }

            sendDataHandler(88);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private int[] zonePathsGroupsId;

    private void recvZonePathsGroups() {
        try {
            int offset = 0;
            int cnt = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            // The field is cleared first, so a rejected count leaves it null rather than holding
            // the previous array. No handler is notified.
            zonePathsGroupsId = null;
            zonePathsGroupsId = new int[checkSize(cnt, offset, 4)];
            for (int i = 0; i < cnt; i++) {
                zonePathsGroupsId[i] = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * There is no try block here, so a short payload throws to the caller instead of being logged.
     */
    private void recvPriority() {
        int offset = 0;

        int staticPriority = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int dynPriority = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int commonPriority = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putInt("staticPriority", staticPriority);
        b.putInt("dynPriority", dynPriority);
        b.putInt("commonPriority", commonPriority);

        sendDataHandler(89, b);
    }

    private ArrayList<TMDriverClasses.CarListItem> parkingCrews;

    /**
     * On the wire, state comes before priority, but the constructor takes priority first. No
     * handler is notified.
     */
    private void recvParkCarsExtraInfo() {
        try {
            int offset = 0;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            parkingCrews = new ArrayList<>(checkSize(count, offset, 8));
            for (int i = 0; i < count; i++) {
                // If parsing fails partway, parkingCrews keeps the items added so far.
                int state = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int priority = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                parkingCrews.add(new TMDriverClasses.CarListItem(priority, state));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvShowOtherCrewsPriorityAndState() {
        try {
            int offset = 0;
            Bundle b = new Bundle();
            b.putBoolean("showOtherCrewsPriority", inBuffer[offset++] == 1);
            b.putBoolean("showOtherCrewsState", inBuffer[offset] == 1);
            sendDataHandler(90, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

}
