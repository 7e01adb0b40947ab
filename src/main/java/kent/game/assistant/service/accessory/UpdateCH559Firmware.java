/*
 * Updates CH559 firmware over a Bluetooth link. start loads the image from external storage and
 * sends ERASE, received steps through the device's one-byte replies, and reset sends RESET once no
 * data is left. The image goes out in segments of up to 236 bytes, each spread over 12 packets: a
 * header packet with length, checksum and 16 data bytes, then 11 data packets of 20 bytes.
 * mHandler sends each follow-on packet when the previous write completes and stops after the 12th.
 * received then either starts the next segment on an ack or replays the segment on a resend
 * request.
 */
package kent.game.assistant.service.accessory;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import kent.game.assistant.R;

public class UpdateCH559Firmware implements UpdateFirmware, Communication.CommandExecutor{
    private static final String TAG = "UpdateFirmware";

    private static final int STATE_ERASING = 1;
    private static final int STATE_WRITING = 2;
    private static final int STATE_RESETING = 3;

    private static final String CMD_ERASE = "ERASE";
    private static final String CMD_WRITE_ABBR = "W";
    private static final String CMD_RESET = "RESET";

    /**
     * Bytes in one write; a header packet spends HEADER_SIZE of them, leaving 16 for data.
     */
    private final int DEFAULT_PACKET_SIZE = 20;

    private final int HEADER_SIZE = 4;

    private static UpdateCH559Firmware mUpdateFirmware;

    private UpdateCH559Firmware(Communication.CommandSender sender, UpdateFirmware.Listner listner){
        mSender = sender;
        mListner = listner;
    }

    /**
     * One shared instance is kept and replaced only when the sender or listener differs by
     * reference; a replacement starts with mState 0 and no image loaded.
     */
    public static UpdateCH559Firmware getInstance(Communication.CommandSender sender, UpdateFirmware.Listner listner){
        if(mUpdateFirmware == null || mUpdateFirmware.mSender != sender || mUpdateFirmware.mListner != listner){
            mUpdateFirmware = new UpdateCH559Firmware(sender, listner);
        }
        return mUpdateFirmware;
    }

    public static UpdateCH559Firmware getInstance(){
        return mUpdateFirmware;
    }

    private Communication.CommandSender mSender;

    private UpdateFirmware.Listner mListner;

    /**
     * 0 before the first start, then ERASING, WRITING and RESETING in that order; start acts only
     * at 0 or RESETING, so a call during a transfer is ignored.
     */
    private int mState;

    private byte[] mFirmwareData;
    private int mFirmwareFlashAddress;
    private int mFirmwareDataRemainingLength;
    private int mPacketSize;
    /**
     * Counts packets since the start of the image, header packets included; received rolls it back
     * to a segment start on a resend request.
     */
    public int mPacketIndex;

    private final int MAX_PACKET_COUNT = 12;

    /**
     *  处理下位机回复：单字节0表示确认，单字节1表示请求重发，其他回复视为当前状态的错误
     **/
    @Override
    public void  received(byte[] data){
        //申请连接高优先级
        mSender.requestHighConnectionPriority();

        // Any reply longer than one byte counts as a failure of the current step; single bytes
        // other than 0 or 1 are ignored.
        if(data.length == 1){
            switch (data[0]){
                case 0:
                    switch (mState){
                        case STATE_ERASING:
                            mState = STATE_WRITING;
                            mSender.alert(WRITING);
                            sendHeaderPacket();
                            break;
                        case STATE_WRITING:
                            // The ack follows the last packet of a segment, whose size is still in
                            // mPacketSize, so this finishes the advance the handler left undone;
                            // after a short final segment the remaining length drops to zero or
                            // below and sendHeaderPacket resets.
                            mFirmwareDataRemainingLength -= mPacketSize;
                            mFirmwareFlashAddress += mPacketSize;

                            mSender.alert(WRITING);

                            //发送命令，告知下次数据量,以及相应的校验码
                            mPacketIndex ++;
                            sendHeaderPacket();

                            break;
                    }
                    break;
                case 1:
                    Log.d(TAG, "RESENT");
                    // The segment is sent again from its start: each whole segment before it took
                    // MAX_PACKET_COUNT packets and 236 bytes.
                    mPacketIndex -= mPacketIndex % MAX_PACKET_COUNT;
                    // Example: a resend at packet index 29 goes back to 24, segment 2, so the
                    // address becomes 472 and the remaining length is the image length minus 472.
                    mFirmwareFlashAddress = mPacketIndex / MAX_PACKET_COUNT * 236;
                    mFirmwareDataRemainingLength = mFirmwareData.length - mFirmwareFlashAddress;
                    sendHeaderPacket();
                    break;
            }
        }else{
            switch (mState){
                case STATE_ERASING:
                    mSender.alert(ERASE_FAIL);
                    break;
                case STATE_WRITING:
                    mSender.alert(WRITE_FAIL);
                    break;
                case STATE_RESETING:
                    mSender.alert(RESET_FAIL);
                    break;
                default:
                    mSender.alert(COMMUNICATION_ERROR);
                    break;
            }
        }

    }

    /**
     *  数据包格式：2字节本段长度(最多236字节)，2字节本段校验和，后接最多16字节数据；
     *  数据全部发送完后复位芯片
     **/
    private void sendHeaderPacket(){
        if(mFirmwareDataRemainingLength > 0){
            mPacketSize = DEFAULT_PACKET_SIZE - HEADER_SIZE;
            mPacketSize = mFirmwareDataRemainingLength >= mPacketSize ? mPacketSize : mFirmwareDataRemainingLength;

            byte[] data = new byte[mPacketSize + HEADER_SIZE];

            // The header announces the whole segment, up to 236 bytes, though this packet carries
            // only its first 16.
            int flashOffset = 236;
            flashOffset = mFirmwareDataRemainingLength < flashOffset ? mFirmwareDataRemainingLength : flashOffset;
            int checkSum = getCheckSum();
            // Each value goes out big-endian from its low 16 bits: the shifts keep bits 8 to 15,
            // then bits 0 to 7; a length of 236 gives 0x00, 0xEC, and the largest checksum, 236
            // bytes of 0xFF = 60180, gives 0xEB, 0x14.
            data[0] = (byte)((flashOffset << 16) >> 24);
            data[1] = (byte)((flashOffset << 24) >> 24);
            data[2] = (byte)((checkSum << 16) >> 24);
            data[3] = (byte)((checkSum << 24) >> 24);

            System.arraycopy(mFirmwareData, mFirmwareFlashAddress, data,HEADER_SIZE, mPacketSize);

            mSender.send(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }else{
            mFirmwareData = null;
            reset();
        }
    }

    /**
     *  计算写入数据区的校验和
     **/
    private int getCheckSum(){
        int checkSum = 0;
        // Sums the same span the header announces, each byte taken as unsigned; bytes 0x01 and
        // 0xFF give 256.
        int checkSumLength = mFirmwareDataRemainingLength >= 236 ? 236 : mFirmwareDataRemainingLength;
        for (int i = mFirmwareFlashAddress; i < mFirmwareFlashAddress + checkSumLength; i++){
            checkSum += (mFirmwareData[i] & 0xff);
        }
        return checkSum;
    }

    @Override
    public void start(){
        // A finished update (reset sent) may be followed by another.
        if(mState == 0 || mState == STATE_RESETING){
            // Success sets the address and packet index to 0 and the remaining length to the file
            // size; on failure an alert is raised and mFirmwareData stays null.
            checkAndLoadFile();
            if(mFirmwareData == null){
                return;
            }
            // The handler must be in place before writing starts, since it sends every packet
            // after a segment's header.
            mSender.setWriteHandler(mHandler);
            mState = STATE_ERASING;
            mSender.alert(ERASING);
            mSender.send(CMD_ERASE.getBytes());
        }
    }

    private void sendPacket(){
        if(mFirmwareDataRemainingLength > 0){
            // Follow-on packets carry data only, 20 bytes or what remains; nothing is sent once
            // the data is used up.
            mPacketSize = mFirmwareDataRemainingLength >= DEFAULT_PACKET_SIZE ? DEFAULT_PACKET_SIZE : mFirmwareDataRemainingLength;
            byte[] buffer = new byte[mPacketSize];
            System.arraycopy(mFirmwareData, mFirmwareFlashAddress, buffer, 0, mPacketSize);

            mSender.send(buffer, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }

    /**
     *  结束发送固件
     **/
    private void reset(){
        // Removing the write handler stops late write messages from sending more data; onFinish
        // runs as soon as RESET is sent, without waiting for a reply.
        mState = STATE_RESETING;
        mSender.setWriteHandler(null);
        mSender.send(CMD_RESET.getBytes());
        if(mListner != null){
            mListner.onFinish();
        }
    }


    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                // After each completed write the next packet goes out, unless the state has left
                // WRITING or the packet just written ends a segment, in which case the device's
                // reply decides what follows.
                case 119:    // 数据包已写出
                    if(writing()){
                        if(!waitForResponse()){
                            sendNextPacket();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private void checkAndLoadFile(){
        // The file name comes from a string resource, so mSender must also be a Context.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/updateFile/"
                + ((Context)mSender).getString(R.string.ch559_firmware_file_name)
        );
        if(file.exists()
                &&file.canRead()
                &&file.isFile()){
            try {
                FileInputStream is = new FileInputStream(file);
                mFirmwareData = new byte[is.available()];
                mFirmwareDataRemainingLength = mFirmwareData.length;
                is.read(mFirmwareData);
                is.close();
                mFirmwareFlashAddress = 0;
                mPacketIndex = 0;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mFirmwareData = null;
                mSender.alert(FILE_NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                mFirmwareData = null;
                mSender.alert(UPGRADE_FAIL);
            }
        }else{
            mSender.alert(FILE_NOT_FOUND);
        }
    }

    public void sendNextPacket(){
        mFirmwareDataRemainingLength -= mPacketSize;
        mFirmwareFlashAddress += mPacketSize;

        mPacketIndex ++;
        sendPacket();
    }

    public boolean waitForResponse(){
        // True for indexes 11, 23, 35 and so on, the 12th packet of each segment.
        return ((mPacketIndex + 1 ) % MAX_PACKET_COUNT) == 0;
    }

    public boolean writing(){
        return mState == STATE_WRITING;
    }

}
