/*
 * Decodes frames from a BLE device protocol, where the first byte is a command code, and hands the
 * decoded fields to listener objects. dispatchFrame reads that code as an unsigned value and calls
 * one parse method per code or per group of codes. Each parse method checks the frame length,
 * pulls out big-endian numbers, text or hex strings, and invokes one listener. Most results go
 * through runOnMainThread, so they reach the listener on the main thread, either at once or later
 * through mainHandler; the 0x48 data and error paths call dataListener on the caller's thread.
 * Many parsers answer a frame that is too short by passing its command code to ackListener.
 */
package ble.connection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import bluetooth.BleLog;
import bluetooth.ByteFormatter;
import bluetooth.HexUtils;
import model.TagEntry;
import listener.AckListener;
import listener.ChannelListener;
import listener.DataListener;
import listener.DeviceInfoListener;
import listener.IdentityListener;
import listener.InfoListener;
import listener.MessageListener;
import listener.NibbleListener;
import listener.RawListener;
import listener.ResponseListener;
import listener.SettingsListener;
import listener.StateListener;
import listener.SwitchListener;

/**
 * <p>A6 蓝牙设备通信协议的帧解析与回调分发。</p>
 *
 * <p>
 * dispatchFrame(byte[]) 接收完整帧字节数组，按命令码分发到对应的解析方法。
 * </p>
 *
 * <p>
 * 除数据帧（0x48 / 0x02）外，回调均通过 Handler 切换到主线程执行。
 * </p>
 */
public class PacketDispatcher {

    /**
     * Tag passed to BleLog by the version, identity and status parsers. It defaults to this
     * class's fully qualified name and, being public, can be replaced.
     */
    public String logTag = PacketDispatcher.class.getName();

    // ===================== 监听器 =====================

    public ResponseListener responseListener;
    /**
     * Listener fields are public and may stay null. Every delivery checks its listener for null,
     * and for main-thread deliveries that check happens inside the posted task, so the listener
     * that is in place when the task runs is the one that gets called.
     */
    public DeviceInfoListener deviceInfoListener;
    public ChannelListener channelListener;
    public InfoListener infoListener;
    public AckListener ackListener;
    public DataListener dataListener;
    public StateListener stateListener;
    public RawListener rawListener;
    public SettingsListener settingsListener;
    public MessageListener messageListener;
    public SwitchListener switchListener;
    public IdentityListener identityListener;
    public NibbleListener nibbleListener;

    /**
     * Only stateListener, rawListener and deviceInfoListener have setters; the other listeners are
     * assigned through their public fields.
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setRawListener(RawListener listener) {
        this.rawListener = listener;
    }

    /**
     * 设置设备信息监听器（设备版本、标签列表等）
     */
    public void setDeviceInfoListener(DeviceInfoListener listener) {
        this.deviceInfoListener = listener;
    }

    // ===================== 主线程切换 =====================

    /** 主线程 Handler，用于将回调切换到主线程执行 */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 将任务切换到主线程执行。
     * 若已在主线程直接 run，否则 post 到主线程 Handler。
     */
    public final void runOnMainThread(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread. There the callback
        // runs synchronously before runOnMainThread returns; otherwise it is queued behind current
        // main-thread work, so delivery timing relative to the caller differs between the two
        // cases.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // Tasks posted to one Handler run in posting order, so frames dispatched from a single
            // background thread reach their listeners in arrival order.
            mainHandler.post(r);
        }
    }

    // ===================== 解析入口 =====================

    /**
     * 接收完整的 A6 协议帧数据，按命令码分支解析并回调对应 Listener。
     *
     * @param data 完整的协议帧数据（含命令码）
     */
    public void dispatchFrame(byte[] data) {
        // Masking with 0xFF turns the signed byte into 0..255, which is why codes above 127, such
        // as 0x8E, match case 142. An empty array fails here with ArrayIndexOutOfBoundsException
        // because no length is checked first.
        int cmd = (data[0] & 0xFF);
        switch (cmd) {
            case 2:
                parseMessageFrame(data);
                break;
            case 13:
                parseHexFrame(data);
                break;
            case 68:
                parsePowerOn(data);
                break;
            case 56:
                parsePowerOff(data);
                break;
            case 142:
                parseCodeFrame(data);
                break;
            case 14:
                parseVersionFrame(data);
                break;
            case 18:
                parseLevelFrame(data);
                break;
            case 10:
                parseSettingModeFrame(data);
                break;
            case 24:
                parseSleepFrame(data);
                break;
            case 151:
                parseNoteFrame(data);
                break;
            case 133:
                parseMacFrame(data);
                break;
            case 135:
                parseBytesFrame(data);
                break;
            case 129:
                parseTextFrame(data);
                break;
            case 148:
                parseLengthFrame(data);
                break;
            case 72:
                // data[1]：0x02 为数据包，0x03 时 data[2] 为错误码
                int dataflag = data.length >= 2 ? data[1] & 0xFF : -1;
                // Example: {0x48, 0x02, ...} goes to parseDataFrame, and {0x48, 0x03, 0x05}
                // reports error code 5. A one-byte frame gives -1, and any other flag value is
                // dropped without a callback.
                if (dataflag == 0x02) {
                    parseDataFrame(data);
                    break;
                }
                if (dataflag == 0x03) {
                    if (dataListener != null && data.length >= 3) {
                        // Unlike most callbacks, this one is invoked directly on the calling
                        // thread, matching parseDataFrame. An error frame shorter than three bytes
                        // is dropped.
                        dataListener.onError(data[2] & 0xFF);
                    }
                }
                break;
            case 44:
                parseTagList(data);
                break;
            case 28:
                Log.e("time", "同步时间");
                parseStatusFrame(data);
                break;
            case 30:
                parseIdentityFrame(data);
                break;
            case 40:
                parseChannelFrame(data);
                break;
            case 20:
                parseTripleFrame(data);
                break;
            case 8:
                parseLinkFrame(data);
                break;
            case 6:
                parseSettingValueFrame(data);
                break;
            case 38:
                parseNibbleFrame(data);
                break;
            case 1:
            case 5:
            case 7:
            case 9:
            case 11:
            case 17:
            case 19:
            case 21:
            case 23:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
            case 33:
            case 34:
            case 55:
            case 66:
            case 69:
                // 命令回执：data[1] 为状态
                BleLog.i("return cmd:0x" + Integer.toHexString(cmd) + "  status:" + (data.length >= 2 ? data[1] & 0xFF : -1));
                // Every code in this group is logged with its status and then forwarded unchanged
                // as a (code, status) pair. A one-byte frame is logged with status -1, and
                // parseRawPair then delivers nothing.
                parseRawPair(data);
                break;
            case 22:
                parseCountFrame(data);
                break;
            case 128:
                parseInfoFlagFrame(data);
                break;
            case 131:
                parseInfoCountFrame(data);
                break;
            case 130:
                parseInfoRecord(data);
                break;
            case 12:
                parseFlagFrame(data);
                break;
            case 132:
            case 134:
            case 136:
                // 0x84, 0x86 and 0x88 all arrive at infoListener.onAckResult, which receives the
                // command code so a listener can tell the three apart.
                parseAckFrame(data);
                break;
            case 139:
            case 141:
            case 150:
                // 0x8B, 0x8D and 0x96 share parseResponsePair, which passes the code and status
                // byte to responseListener.onResponse.
                parseResponsePair(data);
                break;
            case 140:
                parseTextFlagFrame(data);
                break;
            case 49:
                parseSwitchFrame(data);
                break;
            case 147:
                parseLongValueFrame(data);
                break;
            default:
                // Unrecognised codes are only logged as spaced hex; no listener is told.
                BleLog.i("A6无法识别的指令:" + HexUtils.bytesToHexWithSpaces(data));
                break;
        }
    }

    // ===================== 各类数据处理 =====================

    /**
     * 解析命令 0x0D 的数据：
     * 各字节以十进制输出，并用冒号分隔
     * */
    public final void parseHexFrame(byte[] data) {

        // Frames of seven or more bytes are rendered as text, and shorter ones are reported to
        // ackListener with the command code. Example: {0x0D, 1, 2, 3, 4, 5, 10} becomes
        // "1:2:3:4:5:10". Each byte is printed unsigned, so 0xFF shows as 255.
        if (data.length >= 7) {
            // 去掉第一个字节
            int length = data.length - 1;
            byte[] btye = new byte[length];
            System.arraycopy(data, 1, btye, 0, length);

            StringBuilder sb = new StringBuilder();
            // The length check guarantees at least six payload bytes, so the loop always leaves a
            // trailing colon and the deletion below never runs on an empty builder.
            for (int i = 0; i < btye.length; i++) {
                sb.append(btye[i] & 0xFF);
                sb.append(":");
            }
            // 去掉最后一个冒号
            sb.deleteCharAt(sb.length()-1);
            final StringBuilder messageStr = sb;
            // 生成字符串
            runOnMainThread(() -> {
                if (messageListener != null)
                    messageListener.onHexString(messageStr.toString());
            });

        } else {
            runOnMainThread(() -> {
                // data[0] is read when the task runs, not when it is posted, so the caller must
                // not overwrite the array before a posted task executes; the same holds for every
                // lambda here that reads data.
                if (ackListener != null)
                    ackListener.onAck(data[0]&0xFF);
            });
        }
    }

    /**
     * 命令 0x02
     * 字符串消息帧回调
     *
     * @param data 原始数据字节数组
     */
    public final void parseMessageFrame(byte[] data) {
        // 去掉第一个字节
        int length = data.length - 1;
        // Everything after the command byte is converted by ByteFormatter. A frame holding only
        // the command byte gives an empty array, and this method has no length check or NACK path.
        byte[] btye = new byte[length];
        System.arraycopy(data, 1, btye, 0, length);

        final String str = ByteFormatter.getInstance()
                .bytesToString(btye);
        // 生成字符串
        runOnMainThread(() -> {
            if (messageListener != null)
                messageListener.onMessage(str);
        });
    }

    /**
     * 命令 0x06
     * 解析设置值：byte[1] 为高字节，byte[2] 为低字节
     *
     * @param data 原始数据字节数组
     */
    public final void parseSettingValueFrame(byte[] data) {
        if (data.length >= 3) {
            // Big-endian 16-bit value in 0..65535; for example, data[1]=0x01 and data[2]=0x2C give
            // 256+44 = 300.
            int value = ((data[1] & 0xff) << 8) + (data[2] & 0xff);

            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onSettingValue((int) value);
            });
        } else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }


    // 0x84 & 0x86 & 0x88 处理
    public final void parseAckFrame(byte[] data) {
        if (data.length >= 2) {

            // The command code is passed along because three different commands share this method.
            final int ackCmd = (int) (data[0] & 0xFF);
            final int ackStatus = (int) (data[1] & 0xFF);

            runOnMainThread(() -> {
                if (infoListener != null) {
                    infoListener.onAckResult(ackCmd, ackStatus);
                }
            });
        } else {
            runOnMainThread(() -> {
                // 长度不足，回调 NACK
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }


    /**
     * 命令 0x0E
     * 设备版本回调
     *
     * @param data 原始数据字节数组
     */
    public final void parseVersionFrame(byte[] data) {
        // A version frame needs ten bytes: two bytes converted as text, then eight numeric fields
        // that are concatenated with only the fixed markers "H", "S", "." and "_" between them.
        if (data.length >= 10) {
            StringBuilder str = new StringBuilder();

            byte[] btye = {data[1], data[2]};
            str.append(ByteFormatter
                    .getInstance().bytesToString(btye));

            // Pads the value to two digits, so 5 becomes "05" and 12 stays "12".
            if ((data[3] & 0xFF) < 10) {
                str.append("0" + (int) (data[3] & 0xFF));
            } else {
                str.append((int) (data[3] & 0xFF));
            }
            str.append("H");
            str.append((int) (data[4] & 0xFF));
            str.append("S");

            // Dividing by 10.0f appends a float, so 12 becomes "1.2" and 20 becomes "2.0". The "."
            // and data[6] then add a further field, so bytes 12 and 3 give "1.2.3".
            str.append((float) ((data[5] & 0xFF) / 10.0f));
            str.append(".");
            str.append((int)(data[6] & 0xFF));

            // 年份加 2000，月、日补足两位
            str.append("_");
            // Example: data[7]=24 yields 2024.
            str.append((int) (data[7] & 0xFF) + 2000);
            str.append(ByteFormatter.getInstance()
                    .formatNumber((int)(data[8] & 0xFF), 2));
            str.append(ByteFormatter.getInstance()
                    .formatNumber((int) (data[9] & 0xFF), 2));

            BleLog.infoWithTagAndFile(logTag, "版本号:" + str.toString());
            final StringBuilder versionStr = str;
            // 生成字符串
            runOnMainThread(() -> {
                if (deviceInfoListener != null)
                    deviceInfoListener.onVersion(versionStr.toString());
            });

        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }

    }


    /**
     * 收到设备返回数据包（0x48 0x02），直接在当前线程回调
     *
     * @param data 原始数据字节数组
     */
    public final void parseDataFrame(byte[] data) {
        // Ten header bytes are required: code, flag, a 4-byte packet value and a 4-byte flag
        // value. A ten-byte frame yields an empty payload array, while shorter frames are dropped
        // without any callback.
        if (data.length > 9) {
            // Masking with 0xFFL widens each byte to long before shifting, so a top byte of 0xFF
            // gives 4278190080 rather than a negative int. Both values are big-endian unsigned
            // 32-bit numbers.
            long packet = (data[2] & 0xFFL) << 24
                    | (data[3] & 0xFFL) << 16
                    | (data[4] & 0xFFL) << 8
                    | (data[5] & 0xFFL);

            long flag = (data[6] & 0xFFL) << 24
                    | (data[7] & 0xFFL) << 16
                    | (data[8] & 0xFFL) << 8
                    | (data[9] & 0xFFL);

            int length = data.length - 10;
            byte[] data_dst = new byte[length];
            System.arraycopy(data, 10, data_dst, 0, length);
            // The listener gets a fresh copy of the payload, not the caller's array, and is
            // invoked on the calling thread.
            if (dataListener != null) {
                dataListener.onData(packet, flag, data_dst);
            }
        }
    }

    /**
     * 命令 0x2C 标签列表回调
     *
     * @param data 原始数据字节数组
     */
    public final void parseTagList(byte[] data) {
        if (data.length >= 3) {
            // 每 3 字节一组：1 字节 Tag + 2 字节位掩码
            int i = 1;
            List<TagEntry> tags = new ArrayList<>();
            // The condition holds only while a whole three-byte group remains, so trailing bytes
            // that do not fill a group are ignored. Example: {0x2C, 0x05, 0x00, 0x09} gives tag 5
            // with mask 9, whose set bits 0 and 3 produce TagEntry("5", [0, 3]).
            while (i + 2 <= data.length - 1) {
                List<Integer> tagnums = new ArrayList<>();
                int tagInt = (int) (data[i] & 0xFF);

                int value_Int = ((data[i + 1] & 0xFF) << 8) + (int)(data[i + 2] & 0xFF);

                // 收集位掩码中为 1 的位序号
                for (int j = 0; j <= 15; j++) {
                    if (((value_Int >> j) & 0x01) == 1) {
                        tagnums.add(j);
                    }
                }
                // Groups whose mask is zero are left out, so the list can be empty. A three-byte
                // frame always delivers an empty list, since no full group fits after the code.
                if(tagnums.size() > 0){
                    tags.add(new TagEntry(String.valueOf(tagInt), tagnums));
                }
                i += 3;
            }
            runOnMainThread(() -> {
                if (deviceInfoListener != null)
                    deviceInfoListener.onTagList(tags);
            });
        }else {    // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /**
     * 开机push
     *
     * @param data 原始数据字节数组
     */
    public final void parsePowerOn(byte[] data) {
        // The frame contents are not read: any 0x44 frame, even one byte long, signals power-on.
        runOnMainThread(() -> {
            if (stateListener != null)
                stateListener.onPowerOn();
        });
    }

    /**
     * 关机push
     *
     * @param data 原始数据字节数组
     */
    public final void parsePowerOff(byte[] data) {
        // A one-byte 0x38 frame is dropped without a callback or a NACK.
        if (data.length >= 2) {

            byte shutdown = data[1];

            // 回到主线程
            runOnMainThread(() -> {
                if (stateListener != null)
                    stateListener.onPowerOff();
            });
        }
    }

    // 解析 0x81 的数据
    public final void parseTextFrame(byte[] data) {
        if (data.length >= 2) {
            // data[1] 为设备返回的码值
            int appReturnCmd = (int) (data[1] & 0xff);

            // The text is decoded from index 1, so it includes the byte that is also delivered as
            // the code. trim() removes surrounding whitespace and control characters such as
            // trailing zero bytes.
            int length = data.length - 1;
            byte[] btye = new byte[length];
            // 拷贝
            System.arraycopy(data, 1, btye, 0, length);
            final String message = new String(btye, StandardCharsets.UTF_8).trim();
            // 在主线程上执行
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onInfoText(appReturnCmd, message);

            });
        }else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }

    }



    /**
     * 命令 0x85，data[1..6] 为 MAC 地址
     *
     * @param data 原始数据字节数组
     */
    public final void parseMacFrame(byte[] data) {
        // Six address bytes must follow the code; bytes after them are ignored. Formatting is left
        // to HexUtils.bytesToMacAddress.
        if (data.length >= 7) {
            byte[] btye = new byte[6];
            System.arraycopy(data, 1, btye, 0, btye.length);
            final String mac = HexUtils.bytesToMacAddress(btye);
            // 生成字符串
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onLinkMac(mac);
            });

        } else {
            runOnMainThread(() -> {
                if (ackListener != null)
                    ackListener.onAck(data[0]&0xFF);
            });
        }
    }

    // 0x87 = 135
    public final void parseBytesFrame(byte[] data) {

        // No length check here: a one-byte frame passes an empty array to HexUtils, and there is
        // no NACK path.
        int length = data.length - 1;
        byte[] btye = new byte[length];
        System.arraycopy(data, 1, btye, 0, length);

        HexUtils.bytesToHex(btye);

        runOnMainThread(() -> {
            if (infoListener != null)
                infoListener.onBytesFrame(HexUtils.bytesToHex(btye));

        });
    }

    // 0x94 = 148
    public final void parseLengthFrame(byte[] data) {
        // More than two bytes are required, so a frame carrying a single payload byte is answered
        // with a NACK rather than delivered.
        if (data.length > 2) {
            int length = data.length - 1;
            byte[] btye = new byte[length];
            System.arraycopy(data, 1, btye, 0, length);
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onLengthFrame(HexUtils.bytesToHex(btye));
            });
        } else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }

    }


    // 解析 0x12 = 18
    public final void parseLevelFrame(byte[] data) {
        if (data.length >= 2) {
            // Single unsigned byte, forwarded as 0..255.
            int value = (data[1] & 0xFF);

            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onLevel((int) value);
            });
        } else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /**
     * 命令 0x0A 设置模式
     *
     * @param data 原始数据字节数组
     */
    public final void parseSettingModeFrame(byte[] data) {
        if (data.length >= 2) {
            // The mode byte is forwarded unchanged as 0..255, with no check against known modes.
            int mode = (int) (data[1] & 0xFF);
            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onSettingMode(mode);
            });
        } else {
            //0x0A 返回长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /**
     * 休眠标志（命令 0x18）
     *
     * @param data 原始数据字节数组
     */
    public final void parseSleepFrame(byte[] data) {
        if (data.length >= 9) {
            // data[1] 标志位，data[2..5] 时间，data[6] 睡眠后是否立刻断开，data[7..8] 附加值
            final int triggerSpanType = data[1] & 0xFF;
            // Big-endian 32-bit time value built from four bytes; for example, 0x00 0x00 0x0E 0x10
            // gives 3600.
            final int triggerSleepTimeValue = ((data[2] & 0xFF) << 24) + ((data[3] & 0xFF) << 16) + ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
            final int triggerSleepEnable = (int) (data[6] & 0xFF);
            // Example: data[7]=0x01 and data[8]=0x2C give 300.
            final int timeStart = (int) (((data[7] & 0xFF) << 8) + (data[8] & 0xFF));
            runOnMainThread(() -> {
                if (messageListener != null)
                    messageListener.onMessageFrameWithFlag(triggerSpanType, triggerSleepTimeValue, triggerSleepEnable,timeStart);
            });
            // The log line is written on the calling thread, so it can appear before the posted
            // callback runs.
            String Log = "自动睡眠标志位=" + triggerSpanType + " ,||时间:" + triggerSleepTimeValue + " ,||睡眠后是否立刻断开连接:" + triggerSleepEnable;
            BleLog.infoAndFile(Log);
        } else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    // 0x0C = 12
    public final void parseFlagFrame(byte[] data) {
        if (data.length >= 2) {
            // The flag byte is forwarded whole as 0..255, not split into bits.
            int flag = (int) (data[1] & 0xFF);

            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onFlag(flag);
            });

        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    // 0x26 = 38
    public final void parseNibbleFrame(byte[] data) {
        if (data.length >= 3) {
            // Splits data[1] into its two halves, so 0x3A gives low 10 and high 3; data[2] is
            // forwarded whole.
            final int nibbleLow = (int) (data[1] & 0x0F);
            final int nibbleHigh = (int) (data[1] & 0xF0) >> 4;
            final int nibbleFull = (int) (data[2] & 0xFF);

            runOnMainThread(() -> {
                if (nibbleListener != null)
                    nibbleListener.onNibble(nibbleLow, nibbleHigh, nibbleFull);
            });
        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    // 0x8C
    public final void parseTextFlagFrame(byte[] data) {
        if (data.length >= 2) {
            // data[1] 为 0 时 status 为 true
            final boolean status = (boolean) ((data[1] & 0xFF) == 0);

            // A two-byte frame leaves zero text bytes, so the note is an empty string. Bytes from
            // index 2 onward are decoded as UTF-8 and trimmed.
            int length = data.length - 2;
            byte[] btye = new byte[length];
            System.arraycopy(data, 2, btye, 0, length);

            //去空格
            final String note = new String(btye, StandardCharsets.UTF_8).trim();
            runOnMainThread(() -> {
                if (responseListener != null)
                    responseListener.onTextResponse(status,note);
            });
        } else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }


    // 0x80 = 128，取 data[1] 低 4 位
    public final void parseInfoFlagFrame(byte[] data) {
        if (data.length >= 2) {
            // Only the low four bits count, so 0x25 yields 5 and the upper nibble is discarded.
            final int curryValue = (int) (data[1] & 0x0F);
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onInfoEvent(curryValue);
            });
        }else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }


    /**
     * 命令 0x16 = 22
     *
     * @param data  The command byte array to process
     */
    public final void parseCountFrame(byte[] data) {
        if (data.length >= 2) {
            // count ranges over 0..255.
            int count = (int) (data[1] & 0xFF);
            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onCount(count);
            });
        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    public final void parseInfoCountFrame(byte[] data) {
        // 0x83 = 131
        if (data.length >= 2) {
            // The byte is forwarded as an unsigned 0..255 count.
            final int curryValue1 = (int) (data[1] & 0xFF);
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onInfoCount(curryValue1);
            });
        } else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    // 0x82 = 130：data[1] 索引，data[2..7] MAC，data[8..10] 三个单字节值
    public final void  parseInfoRecord(byte[] data) {
        // Eleven bytes are required; any bytes past index 10 are ignored.
        if (data.length >= 11) {
            byte[] btye = new byte[6];
            // The MAC comes from data[2..7], after the index byte in data[1].
            System.arraycopy(data, 2, btye, 0, 6);
            String curryMac = HexUtils.bytesToMacAddress(btye);
            int curryValue1 = (data[1] & 0xFF);

            int curryValue2 = ((data[8] & 0xFF));
            int curryValue3 = ((data[9] & 0xFF));
            int flatValue = ((data[10] & 0xFF));


            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onInfoRecord(curryValue1, curryMac, curryValue2,
                            curryValue3,flatValue);
            });
        }else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /** 设备 CID/VID/PID 标识回调（命令 0x1E） */
    // 包含三个2字节：data[1]为标志位（bit0=CID, bit1=VID, bit2=PID），后续字段根据标志位解析
    public final void parseIdentityFrame(byte[] data) {
        // All eight bytes must be present even when the flag selects fewer fields. Example: flag
        // 0x05 sets bits 0 and 2, so CID and PID are decoded and VID stays -1.
        if (data.length >= 8) {
            int cid = -1; // 定义为无效值
            int vid = -1;
            int pid = -1;

            byte flag = data[1];
            if ((flag & 0x01) == 0x01) {
                // Each identifier is a big-endian 16-bit value, so data[2]=0x12 and data[3]=0x34
                // give 4660.
                cid = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
            }
            if (((flag >> 1) & 0x01) == 0x01) {
                vid = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
            }
            if (((flag >> 2) & 0x01) == 0x01) {
                pid = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
            }

            // 在日志中显示ID信息
            BleLog.infoWithTag(logTag, "CID:" + cid + "\nVID:" + vid + "\nPID:" + pid);

            // These final copies exist because the lambda can only capture effectively final
            // variables, and cid, vid and pid may be reassigned above.
            final int theCid = cid;
            final int theVid = vid;
            final int thePid = pid;
            runOnMainThread(() -> {
                if (identityListener != null)
                    identityListener.onDeviceIds(theCid, theVid, thePid);
            });
        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /**
     * 命令 0x28：data[1] 为通道，data[2] 为通道值
     *
     * @param data 原始字节数组
     */
    public final void parseChannelFrame(byte[] data) {
        if (data.length >= 3) {
            // Both bytes are forwarded unsigned as 0..255.
            int curryChannel = data[1] & 0xFF;
            int curryChannelValue = data[2] & 0xFF;

            runOnMainThread(() -> {
                if (channelListener != null)
                    channelListener.onChannelConnect(curryChannel, curryChannelValue);
            });

        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }


    }

    /**
     * 命令 0x14：data[1..6] 为三组两字节数据
     *
     * @param data The byte array
     */
    public final void parseTripleFrame(byte[] data) {
        if (data.length >= 7) {
            // The first value passed on is the command byte itself, so when this method is reached
            // through dispatchFrame it is always 20.
            final int tripleValue = (int) (data[0] & 0xFF);

            byte[] bytes1 = new byte[]{data[1], data[2]};
            byte[] bytes2 = new byte[]{data[3], data[4]};
            byte[] bytes3 = new byte[]{data[5], data[6]};


            // Each byte pair becomes its own string, formatted by ByteFormatter.bytesToHexSpaced.
            final String formatStr1 = ByteFormatter.getInstance().bytesToHexSpaced(bytes1);
            final String formatStr2 = ByteFormatter.getInstance().bytesToHexSpaced(bytes2);
            final String formatStr3 = ByteFormatter.getInstance().bytesToHexSpaced(bytes3);

            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onNamedThree(tripleValue, formatStr1, formatStr2, formatStr3);
            });

        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /** 命令 0x08：data[1]+data[2]、data[2]、data[3]+data[4] */
    public final void parseLinkFrame(byte[] data) {
        if (data.length >= 6) {
            // Example: data[1]=3, data[2]=4, data[3]=10 and data[4]=20 give firstSum 7, third 4
            // and 30. The bytes are added together, not combined into 16-bit values.
            int third = data[2] & 0xFF;
            int firstSum = (data[1] & 0xFF) + third;
            int triggerSleepTimeValue = (data[3] & 0xFF) + (data[4] & 0xFF);
            runOnMainThread(() -> {
                if (settingsListener != null)
                    settingsListener.onLinkValues(firstSum, third, triggerSleepTimeValue);
            });
        }else {
            // 长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /** 命令回执：data[0] 为命令码，data[1] 为状态 */
    public final void parseRawPair(byte[] data) {
        // Short frames are dropped silently; no NACK is sent.
        if (data.length >= 2) {
            final int tag = (int) (data[0] & 0xFF);
            final int payload = (int) (data[1] & 0xFF);
            runOnMainThread(() -> {
                if (rawListener != null)
                    rawListener.onRawPacket(tag, payload);
            });
        }
    }

    /** 0x31 开关状态，data[1] 为 0 时为 true */
    public final void parseSwitchFrame(final byte[] data) {
        if (data.length >= 2) {
            // Example: data[1]=0 delivers true, and any other value delivers false. One-byte
            // frames give no callback.
            final boolean status = (data[1] & 0xFF) == 0x00;

            runOnMainThread(() -> {
                if (switchListener != null)
                    switchListener.onSwitch(status);
            });
        }
    }

    /** 0x96 / 0x8B / 0x8D 获取的命令执行结果 */
    public final void parseResponsePair(final byte[] data) {
        // A one-byte frame gives no callback and no NACK.
        if (data.length >= 2) {
            final int ackCommand = (int) (data[0] & 0xFF);
            final int ackStatus = (int) (data[1] & 0xFF);
            runOnMainThread(() -> {
                if (responseListener != null)
                    responseListener.onResponse(ackCommand, ackStatus);
            });
        }
    }

    /** 0x1C 同步时间：data[1] 为状态，为 1 时 data[2..7] 为时间各字段（年份加 2000） */
    public final void parseStatusFrame(final byte[] data) {
        if (data.length >= 8) {
            final int statusType = data[1] & 0xFF;

            // The six fields stay zero unless the status byte is 1, so listeners get the same
            // array shape in both cases. A status of 1 with data[2]=24 yields year 2024.
            int[] dataValue = new int[]{0,0,0,0,0,0};
            if (statusType == 0x01) {
                int yearValue = data[2] & 0xFF;
                dataValue[0] = yearValue + 2000;
                dataValue[1] = data[3] & 0xFF;
                dataValue[2] = data[4] & 0xFF;
                dataValue[3] = data[5] & 0xFF;
                dataValue[4] = data[6] & 0xFF;
                dataValue[5] = data[7] & 0xFF;
            } else {
                BleLog.logWithTag(logTag, "status=" + statusType);
            }

            runOnMainThread(() -> {
                if (channelListener != null)
                    channelListener.onChannelData(statusType, dataValue);
            });
        }else {    //0x1C 返回长度不足，回调 NACK
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }

    /** 0x8E：data[1] 高字节，data[2] 低字节 */
    public final void parseCodeFrame(final byte[] data) {
        // Example: 0x01 and 0x2C give 300. Frames under three bytes are ignored without a NACK.
        if (data.length >= 3) {
            int upper = (data[1] & 0xFF) << 8;
            final int codeValue = upper | (data[2] & 0xFF);
            runOnMainThread(() -> {
                if (responseListener != null)
                    responseListener.onCodeResponse(codeValue);
            });
        }
    }

    /** 0x97：去掉命令码后的 UTF-8 文本 */
    public final void parseNoteFrame(byte[] data) {
        // No length check here: a one-byte frame yields an empty note.
        int length = data.length - 1;
        byte[] btye = new byte[length];
        System.arraycopy(data, 1, btye, 0, length);
        final String note = new String(btye, StandardCharsets.UTF_8).trim();
        runOnMainThread(() -> {
            if (responseListener != null)
                responseListener.onNoteResponse(note);
        });
    }

    /** 0x93：data[1..4] 为 32 位无符号值 */
    public final void parseLongValueFrame(byte[] data) {
        // The value is assembled inside the task, so data is read when the task runs. Example:
        // bytes 0x00 0x01 0x00 0x00 give 65536, and masking with 0xFFL keeps values above
        // 2147483647 positive.
        if (data.length >= 9) {
            runOnMainThread(() -> {
                if (infoListener != null)
                    infoListener.onInfoValue((data[1] & 0xFFL) << 24 | (data[2] & 0xFFL) << 16
                            | (data[3] & 0xFFL) << 8 | (data[4] & 0xFFL));
            });
        } else {
            runOnMainThread(() -> {
                if (ackListener != null) {
                    ackListener.onAck(data[0] & 0xFF);
                }
            });
        }
    }
}
