/*
 * Drives a printer over a pair of byte streams. Text is queued with a font and later sent as
 * framed packets of four lines. Bitmaps of 24 or 32 bits per pixel are reduced to one bit per
 * pixel, run-length coded row by row and sent, or saved, as checksummed packets. Barcode, test
 * page, paper feed, diagnose and serial-number requests each go out as one command. Most public
 * calls check Setup's mode and licence, take fresh streams from Setup when it reports a
 * connection, and delegate to a private worker. The worker writes, arms a timer, polls the input
 * stream for a reply and turns its first byte into a status through statusToCode. Before barcode
 * and bitmap printing, a helper thread reads and discards whatever input is already waiting.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Prowess SDK - Printer API.
 * <p>
 * Should be used to perform all printer operations.
 */
public class Printer_GEN {

    /* Packet framing bytes */
    private static final byte PREFIX_BYTE = (byte) 138;
    /**
     * PREFIX_BYTE (138) is 0x8A, the same first byte that the image packet header and the barcode
     * hex strings write literally. This value, 195 (0xC3), follows it as the second byte of each
     * text packet built by frameCommand.
     */
    private static final byte PACKET_COMMAND = (byte) 195;
    /**
     * Closes the framed commands. Image packets also carry 0x04 just before their check byte, and
     * the barcode hex strings end in "04".
     */
    private static final byte END_BYTE = (byte) 4;
    private static final byte ALT_END_BYTE = (byte) 4;
    private static boolean suppressBlank = false;
    /**
     * Static, so every instance shares one timeout timer. startTimeout replaces it on each call
     * and cancelTimeout cancels whichever timer was started last.
     */
    private static Timer timeoutTimer;

    /**
     * Operation status - Success.
     */
    public static final int SUCCESS = 0;
    /**
     * Operation status - Failure.
     */
    public static final int FAILURE = -1;
    /**
     * Bitmap file is invalid or its size is not supported.
     */
    public static final int BMP_FILE_ERROR = -9;

    /**
     * Printer status - No paper/paper is not inserted properly
     */
    public static final int PAPER_OUT = -2;
    /**
     * Printer status - Printer platen is open.
     */
    public static final int PLATEN_OPEN = -3;
    /**
     * Printer status - Printer head is too hot
     */
    public static final int HIGH_HEADTEMP = -4;
    /**
     * Printer status - Printer head is too cold.
     */
    public static final int LOW_HEADTEMP = -5;
    /**
     * Printer status - Improper voltage.
     */
    public static final int IMPROPER_VOLTAGE = -7;
    /**
     * Printer operation status - Empty data.
     */
    public static final int NO_DATA = -8;
    /**
     * Printer operation status - Printer didn't respond.
     */
    public static final int NO_RESPONSE = -11;
    /**
     * Printer operation status - Wrong parameters.
     */
    public static final int PARAM_ERROR = -10;
    /**
     * Printer operation status - Device is not activated.
     */
    public static final int NOT_ACTIVATED = -50;
    /**
     * Printer operation status - Demo mode operation. Please use full mode.
     */
    public static final int DEMO_VERSION = -51;
    /**
     * Printer operation status - Not supported on the activated device type.
     */
    public static final int NOT_SUPPORTED = -52;
    /**
     * Printer operation status - Device not registered.
     */
    public static final int INVALID_DEVICE_ID = -53;

    /* Printer Font command */
    /**
     * Normal Large Font
     */
    public static final byte FONT_LARGE_NORMAL = (byte) 0x01;
    /**
     * Bold Larger Font
     */
    public static final byte FONT_LARGE_BOLD = (byte) 0x02;
    /**
     * Normal Small Font
     */
    public static final byte FONT_SMALL_NORMAL = (byte) 0x03;
    /**
     * Bold Small Font
     */
    public static final byte FONT_SMALL_BOLD = (byte) 0x04;
    /**
     * Large Underlined Normal
     */
    public static final byte FONT_UL_LARGE_NORMAL = (byte) 0x05;
    /**
     * Large Underlined Bold
     */
    public static final byte FONT_UL_LARGE_BOLD = (byte) 0x06;
    /**
     * Small Underlined Normal
     */
    public static final byte FONT_UL_SMALL_NORMAL = (byte) 0x07;
    /**
     * Small Underlined Bold
     */
    public static final byte FONT_UL_SMALL_BOLD = (byte) 0x08;

    /* 180 degree rotated fonts */
    /**
     * Normal Large Rotated Font
     */
    public static final byte FONT_180_LARGE_NORMAL = (byte) 0x09;
    /**
     * Bold Larger Rotated Font
     */
    public static final byte FONT_180_LARGE_BOLD = (byte) 0x0A;
    /**
     * Normal Small Rotated Font
     */
    public static final byte FONT_180_SMALL_NORMAL = (byte) 0x0B;
    /**
     * Bold Small Rotated Font
     */
    public static final byte FONT_180_SMALL_BOLD = (byte) 0x0C;
    /**
     * Large Underlined Rotated Normal
     */
    public static final byte FONT_180_UL_LARGE_NORMAL = (byte) 0x0D;
    /**
     * Large Underlined Rotated Bold
     */
    public static final byte FONT_180_UL_LARGE_BOLD = (byte) 0x0E;
    /**
     * Small Underlined Rotated Normal
     */
    public static final byte FONT_180_UL_SMALL_NORMAL = (byte) 0x0F;
    /**
     * Small Underlined Rotated Bold
     */
    public static final byte FONT_180_UL_SMALL_BOLD = (byte) 0x10;

    /* Barcode type used for BarcodePrint operation */
    /**
     * 2 of 5 Compressed
     */
    public static final byte BARCODE_2OF5_COMPRESSED = (byte) 0x01;
    /**
     * 2 of 5 Uncompressed
     */
    public static final byte BARCODE_2OF5_UNCOMPRESSED = (byte) 0x02;
    /**
     * 3 of 9 Compressed
     */
    public static final byte BARCODE_3OF9_COMPRESSED = (byte) 0x03;
    /**
     * 3 of 9 Uncompressed
     */
    public static final byte BARCODE_3OF9_UNCOMPRESSED = (byte) 0x04;
    /**
     * EAN 13 Standard
     */
    public static final byte BARCODE_EAN_13_STANDARD = (byte) 0x05;

    private static final String LOG_TAG = "Prowess SDK Printer-GEN ";
    /**
     * Static scratch values set by iAddData's font mapping and copied into each PrintEntry. Being
     * static, they are shared by all instances.
     */
    private static byte currentFont;
    private static boolean useSmallFont;
    /**
     * Copied from Setup.debug once, when the class is initialised. It is volatile, so a change
     * made from another thread is seen by the drainer thread and the reply loops.
     */
    static volatile boolean debug = Setup.debug;
    /**
     * Static queue of PrintEntry items shared by all instances. Each constructor call replaces it
     * with an empty vector, and printing reads entries without removing them, so queued text is
     * printed again by each later iStartPrinting until iFlushBuf clears it.
     */
    private static Vector printQueue;

    /* Return code of the last operation */
    byte statusByte = 0x00;
    /**
     * Last error code, returned by iGetReturnCode. Workers set it on timeouts and failures, but
     * several success paths leave an older value in place, so it is meaningful mainly after a call
     * has failed or returned null.
     */
    int returnCode = SUCCESS;
    /**
     * Packets built for the queue entry that printQueuedItems is sending; replaced for each entry.
     */
    byte[][] currentPackets;
    /**
     * resumeIndex is where sendPacketsResumable starts. After a run that got replies, it holds the
     * index of the packet whose reply was not 0x80, or the packet count when all succeeded.
     * printLoopIndex records how many queue entries the last complete pass sent.
     */
    private int resumeIndex = 0, printLoopIndex = 1;
    private boolean printPending = false;

    byte[] spareBuffer, cachedPacket;
    /**
     * The junk timer fires once, junkDelayMillis after startJunkFlush. timeoutTask is the task
     * that startTimeout schedules on the shared timeoutTimer.
     */
    private Timer junkTimer;
    private TimerTask junkTask, timeoutTask;
    /**
     * Thread that discards waiting input while flushJunkData runs. It is created in startJunkFlush
     * and interrupted in stopJunkFlush.
     */
    JunkDrainer junkThread;
    /**
     * Milliseconds before the task scheduled by startJunkFlush runs: 200 ms.
     */
    private long junkDelayMillis = 200;
    /**
     * Shared between flushJunkData's wait loop and the drainer thread, hence volatile: false while
     * draining, true once draining should stop.
     */
    volatile boolean junkDone = false;
    /**
     * Each reply wait is bounded by this many milliseconds (8 seconds), counted from when
     * startTimeout is called.
     */
    private long timeoutMillis = 8000;
    /**
     * One flag for all instances, polled by the reply loops while another thread may set it. Each
     * worker clears it before arming the timer, so a leftover true from an earlier timeout does
     * not end the next wait at once.
     */
    static volatile boolean timedOut = false;

    /**
     * Header values filled by readBmpHeader and read by printBmpData, convertBmpToPackets and both
     * compressors. The header must therefore be read on the same instance, from the same stream,
     * before any pixel code runs.
     */
    private int bmpType, bmpFileSize, bmpDataOffset, bmpInfoSize, bmpWidth, bmpHeight,
            bmpBitsPerPixel, bmpImageSize;

    /**
     * True for 3 bytes per pixel and false for 4. readBmpHeader accepts only these two depths.
     */
    private boolean is24Bit = false;

    /**
     * Streams used by the public calls. The constructor sets them, reinitStreams swaps in Setup's
     * streams, and printCopies overwrites them with its arguments.
     */
    private InputStream inStream;
    private OutputStream outStream;

    /**
     * Source of the mode, readiness, connection and licence checks made by the public calls and
     * checkDevice.
     */
    Setup setup;

    /**
     * Instantiates a new <code>Printer_GEN</code>.
     *
     * @param setup   <code>Setup</code> object which you used to create connection.
     * @param outSt   OutputStream
     * @param inSt    InputStream
     * @throws Exception - if any of the above parameters is null.
     */
    public Printer_GEN(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
        // All three are required; a null throws here instead of failing later on the first write
        // or read.
        if (setup == null || outSt == null || inSt == null)
            throw new Exception("Null Parameters");
        inStream = inSt;
        outStream = outSt;
        // Replaces the static queue, so text another instance had queued is dropped.
        printQueue = new Vector();
        this.setup = setup;
        // Clears Setup's connected flag, as reinitStreams also does after taking Setup's streams.
        this.setup.setConnected(false);
    }

    /**
     * Maps a printer reply byte to a status code. 0x80 gives SUCCESS. 0x41, 0x42, 0x48, 0x44 and
     * 0x50 give PAPER_OUT, PLATEN_OPEN, HIGH_HEADTEMP, LOW_HEADTEMP and IMPROPER_VOLTAGE, each
     * after a 3-second waitAfterError. Every other byte gives FAILURE. The workers pass byte 0 of
     * a freshly zeroed reply buffer, so a read that never filled it yields FAILURE rather than
     * SUCCESS.
     */
    private int statusToCode(byte statusLocal) {
        int returnValue = SUCCESS;

        if (debug)
            Log.d("RETURNCODE", "INSIDE VERIFY" + statusLocal);

        if (statusLocal == (byte) 0x80) {
            returnValue = SUCCESS;
        } else if (statusLocal == (byte) 0x41) {
            waitAfterError();
            returnValue = PAPER_OUT;
        } else if (statusLocal == (byte) 0x42) {
            waitAfterError();
            returnValue = PLATEN_OPEN;
        } else if (statusLocal == (byte) 0x48) {
            waitAfterError();
            returnValue = HIGH_HEADTEMP;
        } else if (statusLocal == (byte) 0x44) {
            waitAfterError();
            returnValue = LOW_HEADTEMP;
        } else if (statusLocal == (byte) 0x50) {
            waitAfterError();
            returnValue = IMPROPER_VOLTAGE;
        } else {
            returnValue = FAILURE;
        }
        return returnValue;
    }

    /**
     * Reads the pixel data following the header, packs it at one bit per pixel into packedPixels,
     * closes the image stream and hands the packed rows to compressAndSend, which codes and sends
     * them. readBmpHeader must already have set the bmp fields and left the stream at the first
     * pixel byte. The File parameter is not read here.
     */
    private int printBmpData(File f, OutputStream sendPrinterStream, InputStream reader) {
        int packedByte = 0, returnvalue = 0;
        int[] color = new int[4];

        try {
            // Eight pixels per entry. A 384 by 100 image has 38400 pixels and packs into 4800
            // entries, 48 per row, each holding a value from 0 to 255.
            int[] packedPixels = new int[(bmpWidth * bmpHeight) / 8];
            int packedCount = 0, bitMask = 128;
            // Bytes read per pixel. In a 32-bit image the fourth byte is read into color[3] but
            // not used by the test below.
            int colorbytes = is24Bit ? 3 : 4;

            // Only 384-pixel-wide images are accepted. 384 / 8 = 48 matches the fixed 48-entry
            // row arrays in the compressor.
            if (bmpWidth != 384) {
                if (debug)
                    Log.e(LOG_TAG, "File size not supported");
                reader.close();
                return BMP_FILE_ERROR;
            }
            // Pixels are read back to back. At 384 pixels a 24-bit row is 1152 bytes and a 32-bit
            // row 1536, both multiples of four, so there is no BMP row padding to skip.
            for (int pixel = 0; pixel < bmpWidth * bmpHeight; pixel++) {
                try {
                    for (int c = 0; c < colorbytes; c++) {
                        int value = reader.read();
                        if (value != -1) {
                            color[c] = value;
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    reader.close();
                    return FAILURE;
                }
                // For a byte value c, (c ^ 0xFF) equals 255 - c. A dot bit is therefore set only
                // when all three channels are below 155: (40, 40, 40) gives 215 each and sets the
                // bit, while (200, 50, 50) gives 55 for the first channel and leaves it clear.
                if (is24Bit) {
                    // Threshold value is 100. There is no need to go for all 255 values only 100 is
                    // enough to test.
                    if ((color[0] ^ 0xFF) > 100 && (color[1] ^ 0xFF) > 100
                            && (color[2] ^ 0xFF) > 100) {
                        packedByte |= bitMask;
                    }
                } else {
                    // The 32-bit branch applies the same three-channel test, so both depths
                    // threshold the same way.
                    if ((color[0] ^ 0xFF) > 100 && (color[1] ^ 0xFF) > 100
                            && (color[2] ^ 0xFF) > 100) {
                        packedByte |= bitMask;
                    }
                }

                // bitMask walks 128, 64, …, 1. When it reaches 0 the byte is complete and stored,
                // and a fresh byte starts.
                bitMask = bitMask >> 1;
                // Example: if the first and third pixels of a group of eight pass the test and the
                // rest do not, the stored byte is 128 | 32 = 160 (0xA0).
                if (bitMask == 0) {
                    packedPixels[packedCount++] = packedByte;
                    packedByte = 0;
                    bitMask = 128;
                }
            }
            // The image stream is closed before compression starts, so a caller's stream cannot be
            // reused after printing.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            // compressAndSend returns the first non-success status from a packet send, or the
            // status of the final packet.
            returnvalue = compressAndSend(packedPixels, sendPrinterStream);
            if (debug)
                Log.d("retvalue ", "" + returnvalue);
        } catch (IOException e) {
            // Reached from close or from the packing code. A read error inside the pixel loop is
            // handled above and also gives FAILURE, after closing the stream.
            e.printStackTrace();
            return FAILURE;
        }
        return returnvalue;
    }

    /**
     * Sends one barcode command and returns the status from the printer's one-byte reply. The
     * command is 0x8A 0xC4, a sub-command byte chosen by type, the barcode text in HexString's hex
     * form, then 0x04. Waiting input is drained first. The reply wait uses the shared timeout and
     * returns NO_RESPONSE, with returnCode set the same, if no byte arrives in time.
     */
    private int printBarcode(OutputStream sendPrinterStream, InputStream reader, byte barcodeType,
                             String barcodeData) {
        String hexString = null;
        byte[] data = null, retRespBytes = new byte[1];
        int retValue = NO_RESPONSE;

        if (sendPrinterStream == null || reader == null || barcodeData == null) {
            return PARAM_ERROR;
        }

        // Types outside 1..5 are rejected. The parameter is a signed byte, so values 0x80 and
        // above are negative and fail here too.
        if (barcodeType <= 0 || barcodeType > 5) {
            return PARAM_ERROR;
        }
        // Discards any input already waiting, so the byte read below comes after this command is
        // written.
        flushJunkData();
        timedOut = false;
        data = new byte[0];
        // Sub-command by type: 1 → 0x92, 2 → 0x93, 3 → 0x90, 4 → 0x91, 5 → 0x94. A type-3 barcode
        // therefore goes out starting 8A C4 90 and ends with 04.
        if (barcodeType == 1) { // 2 of 5 Compressed
            hexString = "8AC492" + HexString.stringToHex(barcodeData) + "04";
            data = HexString.hexToBuffer(hexString);
            if (debug) {
                Log.d(LOG_TAG, "Barcode print 1 command :\n" + HexString.bufferToHex(data));
            }
        } else if (barcodeType == 2) { // 2 of 5 Uncompressed
            hexString = "8AC493" + HexString.stringToHex(barcodeData) + "04";
            data = HexString.hexToBuffer(hexString);
            if (debug) {
                Log.d(LOG_TAG, "Barcode print 2 command :\n" + HexString.bufferToHex(data));
            }
        } else if (barcodeType == 3) { // 3 of 9 compressed
            hexString = "8AC490" + HexString.stringToHex(barcodeData) + "04";
            data = HexString.hexToBuffer(hexString);
            if (debug) {
                Log.d(LOG_TAG, "Barcode print 3 command :\n" + HexString.bufferToHex(data));
            }
        } else if (barcodeType == 4) { // 3 of 9 Uncompressed
            hexString = "8AC491" + HexString.stringToHex(barcodeData) + "04";
            data = HexString.hexToBuffer(hexString);
            if (debug) {
                Log.d(LOG_TAG, "Barcode print 4 command :\n" + HexString.bufferToHex(data));
            }
        } else if (barcodeType == 5) { // EAN 13 standard
            hexString = "8AC494" + HexString.stringToHex(barcodeData) + "04";
            data = HexString.hexToBuffer(hexString);
            if (debug) {
                Log.d(LOG_TAG, "Barcode print 5 command :\n" + HexString.bufferToHex(data));
            }
        }

        try {
            // The timer is armed before the flush, write and 500 ms pause, so those count against
            // the 8000 ms limit.
            startTimeout();
            sendPrinterStream.flush();
            sendPrinterStream.write(data);
            SystemClock.sleep(500);

            // Locks the reply stream, the object the drainer also locks, so the drainer cannot
            // take the reply between the check and the read.
            synchronized (reader) {
                // Spins without sleeping, holding the lock, until a byte is available or timedOut
                // becomes true.
                while (true) {
                    if (timedOut) {
                        returnCode = NO_RESPONSE;
                        cancelTimeout();
                        return retValue;
                    }
                    if (reader.available() > 0) {
                        break;
                    }
                }
                cancelTimeout();
                // Only one byte is read; anything more the printer sent stays in the stream.
                reader.read(retRespBytes);
            }
            if (debug) {
                Log.d(LOG_TAG,
                        "barcode print success" + HexString.bufferToHex(retRespBytes));
            }

        } catch (IOException e) {
            if (debug) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
            e.printStackTrace();
        }

        // Maps the reply byte. After an I/O error the byte is still 0, so the result is FAILURE.
        retValue = statusToCode(retRespBytes[0]);

        return retValue;
    }

    /**
     * Prints the whole text queue noOfCopies times by calling printPending, pausing 100 ms before
     * each pass and stopping at the first pass that fails. It returns that failure code, or
     * SUCCESS from the last pass. Entries are not removed between passes, so every copy prints the
     * same queue. A count of 1 or less makes a single pass with no pause; iStartPrinting has
     * already rejected counts below 1.
     */
    private int printCopies(OutputStream sendPrinterStream, InputStream receivedStream,
                            int noOfCopies) {
        int ret = FAILURE;
        printPending = true;
        printLoopIndex = 0;
        cachedPacket = null;
        // Stores the given streams in the fields, because sendPacketsResumable writes to outStream
        // and reads inStream instead of taking parameters.
        outStream = sendPrinterStream;
        inStream = receivedStream;
        if (noOfCopies > 1) {

            if (debug)
                Log.d(LOG_TAG, "no of prints first " + noOfCopies);

            for (int noOfPrints = 0; noOfPrints < noOfCopies; noOfPrints++) {
                printPending = true;
                printLoopIndex = 0;
                SystemClock.sleep(100);
                ret = printPending();
                if (ret != SUCCESS)
                    break;
            }

        } else {
            ret = printPending();
        }

        if (debug)
            Log.d(LOG_TAG, "Loop continious : " + ret);

        return ret;

    }

    /**
     * Sends saved packets, such as those from bGenerateBmpPackets, one at a time. It waits for
     * each reply and stops at the first reply whose first byte is not 0x80. The result is
     * statusToCode of the last reply read. An empty array sends nothing and leaves the buffer
     * zero, giving FAILURE; a missing reply gives NO_RESPONSE.
     */
    private int printPackets(OutputStream sendPrinterStream, InputStream reader,
                             byte[][] printerDataPacket) {
        int index, ret = NO_RESPONSE;
        resumeIndex = 0;
        byte[] retValue = new byte[10];

        if (reader == null || sendPrinterStream == null || printerDataPacket == null) {
            return PARAM_ERROR;
        }

        try {
            for (index = 0; index < printerDataPacket.length; index++) {
                timedOut = false;
                sendPrinterStream.flush();
                startTimeout();
                sendPrinterStream.write(printerDataPacket[index]);
                synchronized (reader) {
                    while (true) {
                        if (timedOut) {
                            returnCode = NO_RESPONSE;
                            cancelTimeout();
                            return ret;
                        }
                        if (reader.available() > 0) {
                            break;
                        }
                    }
                    cancelTimeout();
                    // After the first byte arrives, a 100 ms pause lets the rest of the reply come
                    // in before up to 10 bytes are read.
                    SystemClock.sleep(100);
                    reader.read(retValue);
                }
                // Any status other than 0x80 ends the run, and later packets are not sent.
                if (retValue[0] != (byte) 0x80)
                    break;
            }
            if (debug)
                Log.d(LOG_TAG, "Graphics print success" + HexString.bufferToHex(retValue));

        } catch (IOException e) {
            if (debug) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
            e.printStackTrace();
        }
        ret = statusToCode(retValue[0]);

        return ret;
    }

    /**
     * Writes one packet to the given stream, then waits on the inStream field, not a parameter,
     * for the reply. It returns statusToCode of the reply's first byte, or NO_RESPONSE if timedOut
     * is set first. compressAndSend calls it once for each image packet it closes.
     */
    private int sendPacket(OutputStream sendPrinterStream, byte[] data_packet) {

        byte[] retRespBytes = new byte[10];
        timedOut = false;
        try {
            sendPrinterStream.flush();
            startTimeout();
            sendPrinterStream.write(data_packet);
            if (debug)
                Log.d(LOG_TAG,
                        " sendPrinterPackets success option" + HexString.bufferToHex(data_packet));
            // A short 5 ms pause before polling for the reply.
            SystemClock.sleep(5);
            synchronized (inStream) {
                do {
                    if (timedOut) {
                        cancelTimeout();
                        return NO_RESPONSE;
                    }
                } while (inStream.available() <= 0);
                cancelTimeout();
                inStream.read(retRespBytes);
            }

            if (debug)
                Log.d(LOG_TAG,
                        "SendPrinterPackets Success" + HexString.bufferToHex(retRespBytes));

        } catch (IOException e) {
            // After an I/O error the timer is cancelled, and the still-zero first byte maps to
            // FAILURE below.
            cancelTimeout();
            e.printStackTrace();
        }
        return statusToCode(retRespBytes[0]);
    }

    private int printFromPath(String filename) {
        InputStream imgStream = null;
        int retval = FAILURE;

        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }

        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }

        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }

        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        try {
            File file = new File(filename);
            imgStream = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return BMP_FILE_ERROR;
        }
        retval = printBmpStream(outStream, imgStream);
        return retval;
    }

    /**
     * Reads two bytes as an unsigned value through a hex string and Integer.parseInt. With
     * reverseFlag false the bytes are swapped first, giving little-endian order: {0x80, 0x01}
     * reads as 0x0180 = 384. With true they are read in the order given.
     */
    private int readUnsignedShort(byte[] byteArray, int startpos, boolean reverseFlag) {
        byte[] lbyte = new byte[2];

        if (reverseFlag) {
            lbyte[0] = byteArray[startpos];
            lbyte[1] = byteArray[startpos + 1];
        } else {
            lbyte[0] = byteArray[startpos + 1];
            lbyte[1] = byteArray[startpos];
        }
        return Integer.parseInt(HexString.bufferToHex(lbyte), 16);
    }

    /**
     * XOR of the first len entries; len 0 gives 0. The image entries are each below 256, so the
     * result fits the byte the callers cast it to.
     */
    private int xorChecksum(int arr[], int len) {
        int i, retValue = 0;

        for (i = 0; i < len; i++) {
            retValue = retValue ^ arr[i];
        }
        return retValue;
    }

    /*
     * Row compression: 0x24 n = n literal bytes follow, 0x5E n = n zero bytes,
     * 0x40 n = n 0xFF bytes, 0x25 ends a row. The first byte of a row holds its repeat count.
     */
    private int compressAndSend(int[] packetImageData, OutputStream sendPrinterStream) {
        // Image packet header: 0x8A, 0xC6, 0x94, then a length byte set when each packet is
        // closed.
        int[] imagePacketHeader = new int[4];
        imagePacketHeader[0] = 0x8A;
        imagePacketHeader[1] = 0xC6;
        imagePacketHeader[2] = 0x94;

        // Packet trailer: 0x04 followed by the XOR check byte.
        int[] checksum = new int[2];
        // imageDataForPack holds one row of 48 packed bytes, and copyOfImagePacket holds the
        // literal bytes waiting to be emitted. Both sizes match a 384-pixel row.
        int[] imageDataForPack = new int[48];
        int[] copyOfImagePacket = new int[48];
        // outCompArrayCUV holds the current row's code and outCompArrayPV the previous row's. In
        // both, index 0 is kept for the repeat count and the code starts at index 1.
        int[] outCompArrayPV = new int[75];
        int[] outCompArrayCUV = new int[75];
        int imagePacketLength = 0;
        // imagePacket gathers coded rows, count bytes included, until the next row would take it
        // past 112 bytes; the gathered bytes then become one packet's data.
        int[] imagePacket = new int[200];
        // Coded length of the row held in outCompArrayPV; 0 before the first row, which marks that
        // there is nothing yet to append.
        int previousLength = 0;
        int returnvalue;

        // BMP rows with a positive height are stored bottom-up, so starting from the last stored
        // row sends the top of the picture first.
        for (int row = bmpHeight - 1; row >= 0; row--) {
            byte[] headerBytes = null;
            byte[] dataBytes = null;
            byte[] checksumBytes = null;

            /* copying packet data into local array */
            for (int imagePckCount = 0; imagePckCount < bmpWidth / 8; imagePckCount++) {
                // Row r of the packed image starts at entry 48 × r for a 384-pixel width.
                imageDataForPack[imagePckCount] = packetImageData[bmpWidth / 8 * row
                        + imagePckCount];
            }
            // state is 0 at row start, 1 after a 0x00 byte, 2 after 0xFF, and 3 after any other
            // byte. zeroRun and ffRun count the current run, literalLen counts the bytes waiting
            // in copyOfImagePacket, and outAddr starts at 1 because slot 0 is the repeat count.
            int zeroRun = 0, ffRun = 0, literalLen = 0, state = 0, outAddr = 1;
            for (int inAddr = 0; inAddr < bmpWidth / 8; inAddr++) {
                int value = imageDataForPack[inAddr];
                // A 0x00 byte either extends a zero run or starts one, first folding or emitting
                // whatever 0xFF run or literal came before it.
                if (value == 0) {
                    if (state == 0) {
                        literalLen = 0;
                        zeroRun = 1;
                        ffRun = 0;
                    } else if (state == 1) {
                        // The third zero after some literal bytes emits the literal as 0x24 n plus
                        // its bytes, and the zeros carry on as a run. Example: 3C 00 00 00 emits
                        // 24 01 3C at the third zero and counts zeroRun from 3.
                        if (literalLen != 0 && zeroRun == 2) {
                            zeroRun++;
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            literalLen = 0;
                            ffRun = 0;
                        } else {
                            // Otherwise the count grows. With no literal pending, a pure zero run
                            // keeps growing to the end of the run, up to 48 in one row.
                            zeroRun++;
                        }
                    } else if (state == 2) {
                        // A zero after 0xFF bytes with a literal pending: a run longer than three
                        // is emitted after the literal as 0x40 n, while a shorter run is copied
                        // into the literal as 0xFF bytes.
                        if (literalLen != 0) {
                            if (ffRun > 3) {
                                outCompArrayCUV[outAddr++] = 0x24;
                                outCompArrayCUV[outAddr++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                                }
                                literalLen = 0;
                                outCompArrayCUV[outAddr++] = 0x40;
                                outCompArrayCUV[outAddr++] = ffRun;
                                ffRun = 0;
                                zeroRun = 1;
                            } else {
                                for (int k = 0; k < ffRun; k++) {
                                    copyOfImagePacket[literalLen + k] = 255;
                                }
                                literalLen += ffRun;
                                ffRun = 0;
                                zeroRun = 1;
                            }
                        } else if (ffRun < 3) {
                            // No literal pending and one or two 0xFF bytes: they open a new
                            // literal. Slots 0 and 1 are both written, but literalLen = ffRun
                            // keeps only as many as were seen.
                            zeroRun = 1;
                            copyOfImagePacket[0] = 255;
                            copyOfImagePacket[1] = 255;
                            literalLen = ffRun;
                            ffRun = 0;
                        } else {
                            // Three or more 0xFF bytes with nothing pending are coded as 0x40 n,
                            // so FF FF FF 00 emits 40 03 and starts a zero run.
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                            zeroRun = 1;
                            ffRun = 0;
                        }
                    } else {
                        // From state 3 the zero starts a new run, and the literal stays pending in
                        // case the run stays short.
                        zeroRun = 1;
                    }
                    state = 1;
                } else if (value == 255) {
                    // A 0xFF byte mirrors the zero case, with ffRun, the 0x40 code and the zero
                    // run as the run to close.
                    if (state == 0) {
                        literalLen = 0;
                        ffRun = 1;
                        zeroRun = 0;
                    } else if (state == 2) {
                        if (literalLen != 0 && ffRun == 2) {
                            ffRun++;
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            literalLen = 0;
                            zeroRun = 0;
                        } else {
                            ffRun++;
                        }
                    } else if (state == 1) {
                        // After zeros with a literal pending, a zero run longer than three is
                        // emitted after the literal as 0x5E n. Shorter runs are copied into the
                        // literal as 0x00 bytes.
                        if (literalLen != 0) {
                            if (zeroRun > 3) {
                                outCompArrayCUV[outAddr++] = 0x24;
                                outCompArrayCUV[outAddr++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                                }
                                literalLen = 0;
                                outCompArrayCUV[outAddr++] = 0x5E;
                                outCompArrayCUV[outAddr++] = zeroRun;
                                zeroRun = 0;
                                ffRun = 1;
                            } else {
                                for (int k = 0; k < zeroRun; k++) {
                                    copyOfImagePacket[literalLen + k] = 0;
                                }
                                literalLen += zeroRun;
                                zeroRun = 0;
                                ffRun = 1;
                            }
                        } else if (zeroRun < 3) {
                            // One or two zeros with no literal open a new literal, as the 0xFF
                            // case above does.
                            copyOfImagePacket[0] = 0;
                            copyOfImagePacket[1] = 0;
                            literalLen = zeroRun;
                            zeroRun = 0;
                            ffRun = 1;
                        } else {
                            // Three or more zeros on their own are coded as 0x5E n before the 0xFF
                            // run begins.
                            outCompArrayCUV[outAddr++] = 0x5E;
                            outCompArrayCUV[outAddr++] = zeroRun;
                            ffRun = 1;
                            zeroRun = 0;
                        }
                    } else {
                        ffRun = 1;
                    }
                    state = 2;
                } else {
                    // Any other byte ends up in the literal. A short run just before it is copied
                    // into the literal first, and a long run is emitted as its own code first.
                    if (state == 0) {
                        literalLen = 1;
                        ffRun = 0;
                        zeroRun = 0;
                        copyOfImagePacket[0] = value;
                    } else if (state == 1) {
                        // No literal pending: one or two zeros become literal bytes ahead of the
                        // value, so 00 00 3C gives a three-byte literal 00 00 3C. Three or more
                        // zeros are emitted as 0x5E n, and the value starts a new literal of
                        // length 1.
                        if (literalLen == 0) {
                            if (zeroRun < 3) {
                                copyOfImagePacket[0] = 0;
                                if (zeroRun == 2) {
                                    copyOfImagePacket[1] = 0;
                                    copyOfImagePacket[2] = value;
                                    literalLen = 3;
                                } else {
                                    copyOfImagePacket[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                ffRun = 0;
                            } else {
                                outCompArrayCUV[outAddr++] = 0x5E;
                                outCompArrayCUV[outAddr++] = zeroRun;
                                copyOfImagePacket[0] = value;
                                zeroRun = 0;
                                ffRun = 0;
                                literalLen = 1;
                            }
                        } else if (zeroRun > 3) {
                            // With a literal pending and more than three zeros, the literal and
                            // the zero run are both emitted, and the value starts a new literal.
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x5E;
                            outCompArrayCUV[outAddr++] = zeroRun;
                            copyOfImagePacket[0] = value;
                            zeroRun = 0;
                            ffRun = 0;
                            literalLen = 1;
                        } else {
                            // Otherwise the one or two zeros and the value are appended to the
                            // literal. Example: 3C 00 41 builds the literal 3C 00 41 with
                            // literalLen 3.
                            copyOfImagePacket[literalLen++] = 0;
                            if (zeroRun == 2) {
                                copyOfImagePacket[literalLen++] = 0;
                            }
                            copyOfImagePacket[literalLen++] = value;
                            zeroRun = 0;
                            ffRun = 0;
                        }
                    } else if (state == 2) {
                        // State 2 mirrors state 1, with 0xFF fill bytes and the 0x40 code in place
                        // of 0x00 and 0x5E.
                        if (literalLen == 0) {
                            if (ffRun < 3) {
                                copyOfImagePacket[0] = 255;
                                if (ffRun == 2) {
                                    copyOfImagePacket[1] = 255;
                                    copyOfImagePacket[2] = value;
                                    literalLen = 3;
                                } else {
                                    copyOfImagePacket[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                ffRun = 0;
                            } else {
                                outCompArrayCUV[outAddr++] = 0x40;
                                outCompArrayCUV[outAddr++] = ffRun;
                                copyOfImagePacket[0] = value;
                                zeroRun = 0;
                                ffRun = 0;
                                literalLen = 1;
                            }
                        } else if (ffRun > 3) {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                            copyOfImagePacket[0] = value;
                            zeroRun = 0;
                            ffRun = 0;
                            literalLen = 1;
                        } else {
                            copyOfImagePacket[literalLen++] = 255;
                            if (ffRun == 2) {
                                copyOfImagePacket[literalLen++] = 255;
                            }
                            copyOfImagePacket[literalLen++] = value;
                            zeroRun = 0;
                            ffRun = 0;
                        }
                    } else if (state == 3) {
                        // A value after another literal byte just extends the literal.
                        copyOfImagePacket[literalLen] = value;
                        zeroRun = 0;
                        ffRun = 0;
                        literalLen++;
                    }
                    state = 3;
                }
            }
            // At row end the pending run and literal are written out. A run above two is coded as
            // a run here. Mid-row, a pending literal takes in runs of up to three. A short
            // trailing run is instead added to the 0x24 count and written as plain 0xFF or 0x00
            // bytes.
            if (state != 1) {
                if (state == 2) {
                    if (literalLen != 0) {
                        if (ffRun > 2) {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                        } else {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen + ffRun;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 255;
                            if (ffRun == 2) {
                                outCompArrayCUV[outAddr++] = 255;
                            }
                        }
                    } else if (ffRun > 2) {
                        // With no literal pending, three or more trailing 0xFF bytes are coded as
                        // a run: 40 n.
                        outCompArrayCUV[outAddr++] = 0x40;
                        outCompArrayCUV[outAddr++] = ffRun;
                    } else {
                        // One or two trailing 0xFF bytes alone become a literal, such as 24 02 FF
                        // FF.
                        outCompArrayCUV[outAddr++] = 0x24;
                        outCompArrayCUV[outAddr++] = ffRun;
                        outCompArrayCUV[outAddr++] = 255;
                        if (ffRun == 2) {
                            outCompArrayCUV[outAddr++] = 255;
                        }
                    }
                } else {
                    // Otherwise the pending literal is emitted as 0x24 n followed by its n bytes.
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                }
            } else if (literalLen != 0) {
                // The row ended on zeros after a literal. More than two zeros are coded after it
                // as 0x5E n; one or two are counted into the literal and written as 0x00 bytes.
                if (zeroRun > 2) {
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                    outCompArrayCUV[outAddr++] = 0x5E;
                    outCompArrayCUV[outAddr++] = zeroRun;
                } else {
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen + zeroRun;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                    outCompArrayCUV[outAddr++] = 0;
                    if (zeroRun == 2) {
                        outCompArrayCUV[outAddr++] = 0;
                    }
                }
            } else if (zeroRun > 2) {
                // A row of only zero bytes ends here: 48 zeros give 5E 30, since 0x30 = 48.
                outCompArrayCUV[outAddr++] = 0x5E;
                outCompArrayCUV[outAddr++] = zeroRun;
            } else {
                // One or two zeros with nothing else become a literal, such as 24 01 00.
                outCompArrayCUV[outAddr++] = 0x24;
                outCompArrayCUV[outAddr++] = zeroRun;
                outCompArrayCUV[outAddr++] = 0;
                if (zeroRun == 2) {
                    outCompArrayCUV[outAddr++] = 0;
                }
            }
            // 0x25 closes the row. An all-zero 384-pixel row is coded as [count, 5E, 30, 25], so
            // rowLength is 4.
            outCompArrayCUV[outAddr++] = 0x25;
            int rowLength = outAddr;

            // A row counts as a repeat when its length and every byte after the count slot match
            // the previous row.
            boolean sameAsPrevious = false;
            if (previousLength == rowLength) {
                sameAsPrevious = true;
                for (int k = 1; k < rowLength; k++) {
                    if (outCompArrayPV[k] != outCompArrayCUV[k]) {
                        sameAsPrevious = false;
                        break;
                    }
                }
            }
            // For a new row, the previous row is appended to imagePacket with its repeat count,
            // and this row becomes the new previous row with count 1. If the append would take
            // imagePacket past 112 bytes, the bytes gathered so far are closed into a packet
            // first. imagePacketLength therefore stays at or below 112 while rows are no longer
            // than that.
            if (!sameAsPrevious) {
                // The first row has no previous row to append.
                if (previousLength != 0) {
                    if (imagePacketLength + previousLength > 112) {
                        imagePacketHeader[3] = imagePacketLength;
                        try {
                            headerBytes = new byte[imagePacketHeader.length];
                            for (int k = 0; k < imagePacketHeader.length; k++) {
                                headerBytes[k] = (byte) imagePacketHeader[k];
                            }
                            // Check byte: XOR of the data, 0x0D, the length and 0x04. For data 01
                            // 5E 30 25 of length 4 it is 0x4A ^ 0x0D ^ 0x04 ^ 0x04 = 0x47, so the
                            // packet reads 8A C6 94 04 01 5E 30 25 04 47.
                            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                                    ^ imagePacketLength ^ 0x04;
                            dataBytes = new byte[imagePacketLength];
                            for (int k = 0; k < imagePacketLength; k++) {
                                dataBytes[k] = (byte) imagePacket[k];
                            }
                            checksum[0] = 0x04;
                            checksum[1] = xorValue;
                            checksumBytes = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                checksumBytes[k] = (byte) checksum[k];
                            }
                            // The data has been copied out, so imagePacket can be refilled from
                            // the start with the row waiting to be appended.
                            imagePacketLength = 0;
                        } catch (Exception e) {
                            return FAILURE;
                        }
                    }
                    // Appends the previous row, count byte included.
                    System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, previousLength);
                    imagePacketLength += previousLength;
                }
                // Copy the compressed data to PreviousArray.
                for (int k = 0; k < rowLength; k++) {
                    outCompArrayPV[k] = outCompArrayCUV[k];
                }
                // Count 1: the new previous row has been seen once.
                outCompArrayPV[0] = 0x01;
            } else {
                // A repeat only raises the count. At 60 the row is moved into imagePacket with
                // count 60, and the count restarts at 1 for the repeat just seen. So 61 identical
                // rows become one entry with count 60 and one pending entry with count 1.
                if (outCompArrayPV[0] >= 60) {
                    if (imagePacketLength + rowLength > 112) {
                        imagePacketHeader[3] = imagePacketLength;
                        try {
                            headerBytes = new byte[imagePacketHeader.length];
                            for (int k = 0; k < imagePacketHeader.length; k++) {
                                headerBytes[k] = (byte) imagePacketHeader[k];
                            }
                            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                                    ^ imagePacketLength ^ 0x04;
                            dataBytes = new byte[imagePacketLength];
                            for (int k = 0; k < imagePacketLength; k++) {
                                dataBytes[k] = (byte) imagePacket[k];
                            }
                            checksum[0] = 0x04;
                            checksum[1] = xorValue;
                            checksumBytes = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                checksumBytes[k] = (byte) checksum[k];
                            }
                            imagePacketLength = 0;
                        } catch (Exception e) {
                            return FAILURE;
                        }
                    }
                    System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, rowLength);
                    imagePacketLength += rowLength;
                    outCompArrayPV[0] = 0;
                }
                outCompArrayPV[0]++;
            }

            // headerBytes, dataBytes and checksumBytes are set only in a row where a packet was
            // closed. In other rows packet has length 0 and nothing is sent.
            int totalLength = 0;
            if (headerBytes != null) {
                totalLength += headerBytes.length;
            }
            if (dataBytes != null) {
                totalLength += dataBytes.length;
            }
            if (checksumBytes != null) {
                totalLength += checksumBytes.length;
            }
            byte[] packet = new byte[totalLength];
            int pos = 0;
            if (headerBytes != null) {
                System.arraycopy(headerBytes, 0, packet, pos, headerBytes.length);
                pos += headerBytes.length;
            }
            if (dataBytes != null) {
                System.arraycopy(dataBytes, 0, packet, pos, dataBytes.length);
                pos += dataBytes.length;
            }
            if (checksumBytes != null) {
                System.arraycopy(checksumBytes, 0, packet, pos, checksumBytes.length);
            }
            // Each closed packet is sent at once, and the first non-success status ends the image
            // with that code.
            if (packet.length > 0) {
                returnvalue = sendPacket(sendPrinterStream, packet);
                if (returnvalue != SUCCESS) {
                    return returnvalue;
                }
            }
            // Kept so the next row can be compared with outCompArrayPV and appended at the right
            // length.
            previousLength = rowLength;
        }

        // After the last row, the pending previous row is appended and everything gathered goes
        // out as the final packet. Its 4-byte header means it is sent even when little data
        // remains.
        System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, previousLength);
        imagePacketLength += previousLength;
        imagePacketHeader[3] = imagePacketLength;
        byte[] headerBytes;
        byte[] dataBytes;
        byte[] checksumBytes;
        try {
            headerBytes = new byte[imagePacketHeader.length];
            for (int k = 0; k < imagePacketHeader.length; k++) {
                headerBytes[k] = (byte) imagePacketHeader[k];
            }
            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                    ^ imagePacketLength ^ 0x04;
            dataBytes = new byte[imagePacketLength];
            for (int k = 0; k < imagePacketLength; k++) {
                dataBytes[k] = (byte) imagePacket[k];
            }
            checksum[0] = 0x04;
            checksum[1] = xorValue;
            checksumBytes = new byte[2];
            for (int k = 0; k < 2; k++) {
                checksumBytes[k] = (byte) checksum[k];
            }
        } catch (Exception e) {
            return FAILURE;
        }

        byte[] packet = new byte[headerBytes.length + dataBytes.length + checksumBytes.length];
        int pos = 0;
        System.arraycopy(headerBytes, 0, packet, pos, headerBytes.length);
        pos += headerBytes.length;
        System.arraycopy(dataBytes, 0, packet, pos, dataBytes.length);
        pos += dataBytes.length;
        System.arraycopy(checksumBytes, 0, packet, pos, checksumBytes.length);

        if (packet.length > 0) {
            returnvalue = sendPacket(sendPrinterStream, packet);
            if (debug)
                Log.d("value2", "value1" + returnvalue);
        } else {
            returnvalue = SUCCESS;
        }
        return returnvalue;
    }

    /**
     * Sends packets through outStream from resumeIndex on, waits for each reply on inStream, and
     * stops at the first reply not starting with 0x80. resumeIndex is then left at the packet
     * where it stopped, or at the array length after a clean run. A timeout returns NO_RESPONSE
     * without updating resumeIndex. An empty array, or a start past the end, sends nothing and
     * maps the zero buffer to FAILURE.
     */
    private int sendPacketsResumable(byte[][] printerDataPacket) {
        int index = resumeIndex, ret;
        byte[] retValue = new byte[10];
        printPending = true;
        for (; index < printerDataPacket.length; index++) {
            if (debug)
                Log.e(LOG_TAG, "<<<Packet>>>\n" + HexString.bufferToHex(printerDataPacket[index]));
            timedOut = false;
            try {
                outStream.flush();
                // A 50 ms pause before each packet, then the timer is armed to cover the write and
                // the reply.
                SystemClock.sleep(50);
                startTimeout();
                outStream.write(printerDataPacket[index]);
                SystemClock.sleep(5);
                synchronized (inStream) {
                    do {
                        if (timedOut) {
                            cancelTimeout();
                            return NO_RESPONSE;
                        }
                    } while (inStream.available() <= 0);
                    cancelTimeout();
                    // Reads up to 10 bytes, of which only the first is checked.
                    inStream.read(retValue);
                }
                if (debug)
                    Log.d(LOG_TAG,
                            " sendPrinterPackets success" + HexString.bufferToHex(retValue));
            } catch (IOException e) {
                if (debug)
                    Log.d(LOG_TAG, "exception in send data");
                e.printStackTrace();
                // After an I/O error this packet is skipped without the status check, and retValue
                // keeps the previous reply, or zeros if none arrived yet.
                continue;
            }
            if (retValue[0] != (byte) 0x80)
                break;
        }

        // Saved so a later call could restart at the packet that failed; printQueuedItems resets
        // it to 0 before each entry.
        resumeIndex = index;
        if (retValue[0] == (byte) 0x80) {
            if (debug)
                Log.d(LOG_TAG, "Packet Print Success");
            ret = SUCCESS;
            printPending = true;
        } else {
            ret = statusToCode(retValue[0]);
        }

        return ret;
    }

    /**
     * Sends the 4-byte request PREFIX_BYTE, 205, 153, END_BYTE and reads up to 30 reply bytes,
     * returning the text parsed from them or null. Each null return sets returnCode to NO_RESPONSE
     * or FAILURE. A successful read leaves returnCode unchanged.
     */
    private String readSerialNumber(OutputStream sendPrinterStream, InputStream reader) {
        String devSerialNo = null;
        byte[] snoRespPktBytes = new byte[30];
        byte[] snoPrintPktBytes = {
                PREFIX_BYTE, (byte) 205, (byte) 153, END_BYTE
        };

        if (reader == null || sendPrinterStream == null) {
            returnCode = FAILURE;
            return devSerialNo;
        }

        try {
            timedOut = false;
            sendPrinterStream.flush();
            startTimeout();
            SystemClock.sleep(200);
            sendPrinterStream.write(snoPrintPktBytes);
            SystemClock.sleep(50);
            int bytes = 0;
            synchronized (reader) {
                while (true) {
                    if (timedOut) {
                        returnCode = NO_RESPONSE;
                        cancelTimeout();
                        return devSerialNo;
                    }
                    // Unlike the print waits, this loop sleeps 200 ms between checks.
                    SystemClock.sleep(200);
                    if (reader.available() > 0) {
                        break;
                    }
                }
                cancelTimeout();
                SystemClock.sleep(100);
                bytes = reader.read(snoRespPktBytes);
            }
            // The first 3 reply bytes are skipped, so a shorter reply holds no serial. The serial
            // is the text after the first ':' trimmed. trim also strips the trailing zero bytes
            // left because tempByte is sized for the full count.
            if (bytes > 3) {
                byte[] tempByte = new byte[bytes];
                System.arraycopy(snoRespPktBytes, 3, tempByte, 0, bytes - 3);
                devSerialNo = new String(tempByte);
                // If the reply has no ':', indexOf gives -1 and substring(0) keeps the whole text
                // before trimming.
                devSerialNo = devSerialNo.substring(devSerialNo.indexOf(":") + 1).trim();
                if (debug) {
                    Log.d(LOG_TAG, "Serial No : " + devSerialNo);
                }
            } else {
                returnCode = FAILURE;
            }
        } catch (IOException e) {
            if (debug) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
            e.printStackTrace();
            returnCode = FAILURE;
        }

        return devSerialNo;
    }

    private static String wrapText(String text, int length, boolean reverse) {
        int outSize = text.length() / length + (text.length() % length == 0 ? 0 : 1);
        String[] out = new String[outSize];
        for (int i = 0; i < out.length; ++i) {
            out[i] = text.substring(i * length, Math.min((i + 1) * length, text.length()));
        }

        String feedString = "";
        if (reverse)
            for (int i = out.length - 1; i >= 0; --i) {
                feedString = feedString + (i == 0 ? out[i] : out[i] + "\n");
            }
        else
            for (int i = 0; i < out.length; ++i) {
                feedString = feedString + (i == out.length - 1 ? out[i] : out[i] + "\n");
            }

        return feedString;
    }

    private void printBlankLines(short noOfBlankLines) {
        if (!suppressBlank) {
            sendPacketsResumable(makeBlankRows(noOfBlankLines));
        }
    }

    /**
     * Returns a new array one longer, with b in front: 0x90 and {0x41, 0x42} give {0x90, 0x41,
     * 0x42}.
     */
    private static byte[] prependByte(byte b, byte[] array) {
        byte[] nArray = new byte[array.length + 1];
        nArray[0] = b;
        System.arraycopy(array, 0, nArray, 1, array.length);
        return nArray;
    }

    /**
     * Array of noOfLines copies of type. buildTextPackets uses it to put one font byte before each
     * line.
     */
    private static byte[] filledArray(int noOfLines, byte type) {
        byte[] array = new byte[noOfLines];
        for (int count = 0; count < array.length; ++count) {
            array[count] = type;
        }
        return array;
    }

    /**
     * Frames a payload as PREFIX_BYTE, PACKET_COMMAND, payload, END_BYTE, so n payload bytes give
     * an n + 3 byte packet.
     */
    private byte[] frameCommand(byte[] textBuffer) {
        byte[] buffer = new byte[3 + textBuffer.length];
        buffer[0] = PREFIX_BYTE;
        buffer[1] = PACKET_COMMAND;
        System.arraycopy(textBuffer, 0, buffer, 2, textBuffer.length);
        buffer[buffer.length - 1] = END_BYTE;
        return buffer;
    }

    /**
     * Cuts source into width-sized pieces, with the remainder last: 50 characters at width 24 give
     * pieces of 24, 24 and 2. An empty source gives zero pieces, and the final assignment at index
     * -1 throws; iAddData rejects empty text before queuing it.
     */
    private static String[] splitByWidth(String source, int width) {
        int pieceCount = (int) Math.ceil((double) source.length() / width);
        String[] ret = new String[pieceCount];
        int start = 0;
        for (int count = 0; count < ret.length - 1; ++count) {
            ret[count] = source.substring(start, start + width);
            start = start + width;
        }
        ret[ret.length - 1] = source.substring(start);
        return ret;

    }

    /**
     * Splits on any of the delimiter characters. StringTokenizer returns no empty tokens, so
     * "A\n\nB" gives ["A", "B"] and blank lines disappear.
     */
    private static String[] splitTokens(String source, String delim) {
        StringTokenizer tok = new StringTokenizer(source, delim);
        ArrayList list = new ArrayList(source.length());
        while (tok.hasMoreTokens()) {
            list.add(tok.nextToken());
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Reads pixels and thresholds them as printBmpData does, but passes the packed image to
     * bitmapToPackets and returns the packets instead of sending them. returnCode is set to
     * SUCCESS with the packets, or to FAILURE with null. The stream is closed after reading, and
     * readBmpHeader must already have positioned it and set the bmp fields.
     */
    private byte[][] convertBmpToPackets(File f, InputStream reader) {
        if (debug)
            Log.d(LOG_TAG, "convertAndPrintNew...");

        int packedByte = 0, bitMask = 128;
        int[] color = new int[4];
        byte[][] data = null;

        try {
            int[] packedPixels = new int[(bmpWidth * bmpHeight) / 8];
            int packedCount = 0;
            int colorbytes = is24Bit ? 3 : 4;

            for (int pixel = 0; pixel < bmpWidth * bmpHeight; pixel++) {
                try {
                    for (int c = 0; c < colorbytes; c++) {
                        int value = reader.read();
                        if (value != -1) {
                            color[c] = value;
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    returnCode = FAILURE;
                    return null;
                }

                if (is24Bit) {
                    // Threshold value is 100. There is no need to go for all 255 values only 100 is
                    // enough to test.
                    if ((color[0] ^ 0xFF) > 100 && (color[1] ^ 0xFF) > 100
                            && (color[2] ^ 0xFF) > 100) {
                        packedByte |= bitMask;
                    }
                } else {

                    if (debug)
                        Log.d(LOG_TAG, "Image Info Byte 1\n");

                    if ((color[0] ^ 0xFF) > 100 && (color[1] ^ 0xFF) > 100
                            && (color[2] ^ 0xFF) > 100) {
                        packedByte |= bitMask;
                    }
                }

                bitMask = bitMask >> 1;
                if (bitMask == 0) {
                    packedPixels[packedCount++] = packedByte;
                    packedByte = 0;
                    bitMask = 128;
                }

            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    if (debug)
                        Log.d(LOG_TAG, "Image Pack Exception in packet formation\n");
                }
            }
            // bitmapToPackets codes the rows exactly as compressAndSend does.
            data = bitmapToPackets(packedPixels);
        } catch (Exception e) {
            e.printStackTrace();
            returnCode = FAILURE;
            return null;
        }

        returnCode = SUCCESS;
        return data;
    }

    /**
     * Turns one queued text into framed packets. The text is cut into lines of 42 characters for
     * small fonts or 24 for large, each line gets the font byte in front, and textLines lines go
     * into each packet. With textLines 4, 100 characters in a large font give lines of 24, 24, 24,
     * 24 and 4. That makes two packets: 3 + 4 × 25 = 103 bytes, then 3 + 5 = 8.
     */
    private byte[][] buildTextPackets(String textData, byte type, byte textLines,
                                      boolean smallType) {
        if (debug)
            Log.e(LOG_TAG, ">>>getPrintCommands : \n" + HexString.bufferToHex(textData.getBytes()));
        String[] lineArray = null;
        if (smallType) {
            lineArray = splitByWidth(textData, 42);
        } else {
            lineArray = splitByWidth(textData, 24);
        }

        byte[][] rawArray = new byte[lineArray.length][];

        if (debug)
            Log.e(LOG_TAG, "No of Lines :" + rawArray.length);

        for (int count = 0; count < rawArray.length; ++count) {
            // Lines are cut by character count but converted with the platform default charset, so
            // a line holding non-ASCII characters can carry more bytes than its width.
            rawArray[count] = lineArray[count].getBytes();
            if (debug)
                Log.e(LOG_TAG, "<" + count + "> Line data :" + new String(rawArray[count]));
        }

        byte[] fonts = filledArray(rawArray.length, type);
        for (int count = 0; count < rawArray.length; ++count) {
            rawArray[count] = prependByte(fonts[count], rawArray[count]);
        }


        int totalLines = rawArray.length;
        ByteBuffer bb = null;
        // Ceiling division: 9 lines at 4 per packet give 3 packets.
        int dataPackets = (totalLines % textLines == 0) ? (totalLines / textLines)
                : ((totalLines / textLines) + 1);
        byte[][] data = new byte[dataPackets][];
        int index = 0;

        for (int count = 0; count < data.length; ++count) {

            // The last packet takes only the lines left, 9 - 8 = 1 in that example, so index stays
            // within rawArray.
            if (count == data.length - 1) {
                textLines = (byte) (totalLines - index);
            }

            bb = new ByteBuffer();
            for (int lines = 0; lines < textLines; ++lines) {
                bb.appendBytes(rawArray[index]);
                ++index;
            }
            data[count] = frameCommand(bb.getBuffer());
            if (debug)
                Log.d(LOG_TAG, "Packet : <" + count + "> : " + HexString.bufferToHex(data[count]));
        }
        byte[][] finalData = data;

        // Rotated fonts get the packets in reverse order. Only packet order changes; the lines
        // inside each packet keep their order.
        if (isRotatedFont(type)) {
            index = 0;
            finalData = new byte[data.length][];
            for (int count = finalData.length - 1; count >= 0; --count) {
                finalData[count] = data[index++];
            }
        }
        return finalData;
    }

    private static byte[][] textToRows(String data, boolean thermal) {

        Vector dataVector = new Vector();
        int lineStart = 0;
        int lineEnd = 0;

        while (true) {

            lineEnd = data.indexOf('\n', lineStart);
            if (lineEnd == -1) {
                lineEnd = data.length();
            }

            dataVector.addElement(data.substring(lineStart, lineEnd));

            if (lineEnd == data.length()) {
                break;
            }
            lineStart = lineEnd + 1;
        }

        return thermal ? vectorToRows(dataVector, (byte) 42) : vectorToRows(dataVector, (byte) 24);
    }

    private static byte[][] vectorToRows(Vector sourceData, byte maxRowLen) {

        byte[][] bytes = new byte[sourceData.size()][maxRowLen];
        for (int i = 0; i < bytes.length; i++) {
            byte[] temp = ((String) sourceData.elementAt(i)).getBytes();
            int curLen = temp.length;
            if (curLen > maxRowLen) {
                curLen = maxRowLen;
            }
            System.arraycopy(temp, 0, bytes[i], 0, curLen);
            int count = maxRowLen - 1;
            while (count >= curLen) {
                bytes[i][count] = (byte) 0x20;
                --count;
            }
        }
        return bytes;
    }

    /* Same compression as compressAndSend, but the packets are collected instead of sent */
    private byte[][] bitmapToPackets(int[] imageAsBitmap) {
        // Codes the packed image with the same row coding, repeat counting, 112-byte packet limit
        // and check byte as compressAndSend. Closed packets are collected in order and returned
        // instead of sent, so they can be printed later through iBmpPrint(byte[][]) without
        // reading the bitmap again.
        if (debug)
            Log.d(LOG_TAG, "finalPacketFnNew...");

        int packetNo = 1;
        // Room for 2000 packets. Each row closes at most one packet, and one final packet follows.
        byte[][] packets = new byte[2000][];
        int packetCount = 0;
        int[] imagePacketHeader = new int[4];
        imagePacketHeader[0] = 0x8A;
        imagePacketHeader[1] = 0xC6;
        imagePacketHeader[2] = 0x94;

        int[] checksum = new int[2];
        int[] imageDataForPack = new int[48];
        int[] copyOfImagePacket = new int[48];
        int[] outCompArrayPV = new int[75];
        int[] outCompArrayCUV = new int[75];
        int imagePacketLength = 0;
        int[] imagePacket = new int[200];
        int previousLength = 0;

        // The row loop follows compressAndSend step for step; the differences are in what happens
        // to a closed packet.
        for (int row = bmpHeight - 1; row >= 0; row--) {
            byte[] headerBytes = null;
            byte[] dataBytes = null;
            byte[] checksumBytes = null;

            for (int imagePckCount = 0; imagePckCount < bmpWidth / 8; imagePckCount++) {
                imageDataForPack[imagePckCount] = imageAsBitmap[bmpWidth / 8 * row
                        + imagePckCount];
            }
            int zeroRun = 0, ffRun = 0, literalLen = 0, state = 0, outAddr = 1;
            for (int inAddr = 0; inAddr < bmpWidth / 8; inAddr++) {
                int value = imageDataForPack[inAddr];
                if (value == 0) {
                    if (state == 0) {
                        literalLen = 0;
                        zeroRun = 1;
                        ffRun = 0;
                    } else if (state == 1) {
                        if (literalLen != 0 && zeroRun == 2) {
                            zeroRun++;
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            literalLen = 0;
                            ffRun = 0;
                        } else {
                            zeroRun++;
                        }
                    } else if (state == 2) {
                        if (literalLen != 0) {
                            if (ffRun > 3) {
                                outCompArrayCUV[outAddr++] = 0x24;
                                outCompArrayCUV[outAddr++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                                }
                                literalLen = 0;
                                outCompArrayCUV[outAddr++] = 0x40;
                                outCompArrayCUV[outAddr++] = ffRun;
                                ffRun = 0;
                                zeroRun = 1;
                            } else {
                                for (int k = 0; k < ffRun; k++) {
                                    copyOfImagePacket[literalLen + k] = 255;
                                }
                                literalLen += ffRun;
                                ffRun = 0;
                                zeroRun = 1;
                            }
                        } else if (ffRun < 3) {
                            zeroRun = 1;
                            copyOfImagePacket[0] = 255;
                            copyOfImagePacket[1] = 255;
                            literalLen = ffRun;
                            ffRun = 0;
                        } else {
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                            zeroRun = 1;
                            ffRun = 0;
                        }
                    } else {
                        zeroRun = 1;
                    }
                    state = 1;
                } else if (value == 255) {
                    if (state == 0) {
                        literalLen = 0;
                        ffRun = 1;
                        zeroRun = 0;
                    } else if (state == 2) {
                        if (literalLen != 0 && ffRun == 2) {
                            ffRun++;
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            literalLen = 0;
                            zeroRun = 0;
                        } else {
                            ffRun++;
                        }
                    } else if (state == 1) {
                        if (literalLen != 0) {
                            if (zeroRun > 3) {
                                outCompArrayCUV[outAddr++] = 0x24;
                                outCompArrayCUV[outAddr++] = literalLen;
                                for (int k = 0; k < literalLen; k++) {
                                    outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                                }
                                literalLen = 0;
                                outCompArrayCUV[outAddr++] = 0x5E;
                                outCompArrayCUV[outAddr++] = zeroRun;
                                zeroRun = 0;
                                ffRun = 1;
                            } else {
                                for (int k = 0; k < zeroRun; k++) {
                                    copyOfImagePacket[literalLen + k] = 0;
                                }
                                literalLen += zeroRun;
                                zeroRun = 0;
                                ffRun = 1;
                            }
                        } else if (zeroRun < 3) {
                            copyOfImagePacket[0] = 0;
                            copyOfImagePacket[1] = 0;
                            literalLen = zeroRun;
                            zeroRun = 0;
                            ffRun = 1;
                        } else {
                            outCompArrayCUV[outAddr++] = 0x5E;
                            outCompArrayCUV[outAddr++] = zeroRun;
                            ffRun = 1;
                            zeroRun = 0;
                        }
                    } else {
                        ffRun = 1;
                    }
                    state = 2;
                } else {
                    if (state == 0) {
                        literalLen = 1;
                        ffRun = 0;
                        zeroRun = 0;
                        copyOfImagePacket[0] = value;
                    } else if (state == 1) {
                        if (literalLen == 0) {
                            if (zeroRun < 3) {
                                copyOfImagePacket[0] = 0;
                                if (zeroRun == 2) {
                                    copyOfImagePacket[1] = 0;
                                    copyOfImagePacket[2] = value;
                                    literalLen = 3;
                                } else {
                                    copyOfImagePacket[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                ffRun = 0;
                            } else {
                                outCompArrayCUV[outAddr++] = 0x5E;
                                outCompArrayCUV[outAddr++] = zeroRun;
                                copyOfImagePacket[0] = value;
                                zeroRun = 0;
                                ffRun = 0;
                                literalLen = 1;
                            }
                        } else if (zeroRun > 3) {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x5E;
                            outCompArrayCUV[outAddr++] = zeroRun;
                            copyOfImagePacket[0] = value;
                            zeroRun = 0;
                            ffRun = 0;
                            literalLen = 1;
                        } else {
                            copyOfImagePacket[literalLen++] = 0;
                            if (zeroRun == 2) {
                                copyOfImagePacket[literalLen++] = 0;
                            }
                            copyOfImagePacket[literalLen++] = value;
                            zeroRun = 0;
                            ffRun = 0;
                        }
                    } else if (state == 2) {
                        if (literalLen == 0) {
                            if (ffRun < 3) {
                                copyOfImagePacket[0] = 255;
                                if (ffRun == 2) {
                                    copyOfImagePacket[1] = 255;
                                    copyOfImagePacket[2] = value;
                                    literalLen = 3;
                                } else {
                                    copyOfImagePacket[1] = value;
                                    literalLen = 2;
                                }
                                zeroRun = 0;
                                ffRun = 0;
                            } else {
                                outCompArrayCUV[outAddr++] = 0x40;
                                outCompArrayCUV[outAddr++] = ffRun;
                                copyOfImagePacket[0] = value;
                                zeroRun = 0;
                                ffRun = 0;
                                literalLen = 1;
                            }
                        } else if (ffRun > 3) {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                            copyOfImagePacket[0] = value;
                            zeroRun = 0;
                            ffRun = 0;
                            literalLen = 1;
                        } else {
                            copyOfImagePacket[literalLen++] = 255;
                            if (ffRun == 2) {
                                copyOfImagePacket[literalLen++] = 255;
                            }
                            copyOfImagePacket[literalLen++] = value;
                            zeroRun = 0;
                            ffRun = 0;
                        }
                    } else if (state == 3) {
                        copyOfImagePacket[literalLen] = value;
                        zeroRun = 0;
                        ffRun = 0;
                        literalLen++;
                    }
                    state = 3;
                }
            }
            if (state != 1) {
                if (state == 2) {
                    if (literalLen != 0) {
                        if (ffRun > 2) {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 0x40;
                            outCompArrayCUV[outAddr++] = ffRun;
                        } else {
                            outCompArrayCUV[outAddr++] = 0x24;
                            outCompArrayCUV[outAddr++] = literalLen + ffRun;
                            for (int k = 0; k < literalLen; k++) {
                                outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                            }
                            outCompArrayCUV[outAddr++] = 255;
                            if (ffRun == 2) {
                                outCompArrayCUV[outAddr++] = 255;
                            }
                        }
                    } else if (ffRun > 2) {
                        outCompArrayCUV[outAddr++] = 0x40;
                        outCompArrayCUV[outAddr++] = ffRun;
                    } else {
                        outCompArrayCUV[outAddr++] = 0x24;
                        outCompArrayCUV[outAddr++] = ffRun;
                        outCompArrayCUV[outAddr++] = 255;
                        if (ffRun == 2) {
                            outCompArrayCUV[outAddr++] = 255;
                        }
                    }
                } else {
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                }
            } else if (literalLen != 0) {
                if (zeroRun > 2) {
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                    outCompArrayCUV[outAddr++] = 0x5E;
                    outCompArrayCUV[outAddr++] = zeroRun;
                } else {
                    outCompArrayCUV[outAddr++] = 0x24;
                    outCompArrayCUV[outAddr++] = literalLen + zeroRun;
                    for (int k = 0; k < literalLen; k++) {
                        outCompArrayCUV[outAddr++] = copyOfImagePacket[k];
                    }
                    outCompArrayCUV[outAddr++] = 0;
                    if (zeroRun == 2) {
                        outCompArrayCUV[outAddr++] = 0;
                    }
                }
            } else if (zeroRun > 2) {
                outCompArrayCUV[outAddr++] = 0x5E;
                outCompArrayCUV[outAddr++] = zeroRun;
            } else {
                outCompArrayCUV[outAddr++] = 0x24;
                outCompArrayCUV[outAddr++] = zeroRun;
                outCompArrayCUV[outAddr++] = 0;
                if (zeroRun == 2) {
                    outCompArrayCUV[outAddr++] = 0;
                }
            }
            outCompArrayCUV[outAddr++] = 0x25;
            int rowLength = outAddr;

            boolean sameAsPrevious = false;
            if (previousLength == rowLength) {
                sameAsPrevious = true;
                for (int k = 1; k < rowLength; k++) {
                    if (outCompArrayPV[k] != outCompArrayCUV[k]) {
                        sameAsPrevious = false;
                        break;
                    }
                }
            }
            if (!sameAsPrevious) {
                if (previousLength != 0) {
                    if (imagePacketLength + previousLength > 112) {
                        imagePacketHeader[3] = imagePacketLength;
                        try {
                            headerBytes = new byte[imagePacketHeader.length];
                            for (int k = 0; k < imagePacketHeader.length; k++) {
                                headerBytes[k] = (byte) imagePacketHeader[k];
                            }
                            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                                    ^ imagePacketLength ^ 0x04;
                            dataBytes = new byte[imagePacketLength];
                            for (int k = 0; k < imagePacketLength; k++) {
                                dataBytes[k] = (byte) imagePacket[k];
                            }
                            checksum[0] = 0x04;
                            checksum[1] = xorValue;
                            checksumBytes = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                checksumBytes[k] = (byte) checksum[k];
                            }
                        } catch (Exception e) {
                        }
                        // Here the length resets after a packet is closed whether or not building
                        // it threw.
                        imagePacketLength = 0;
                    }
                    System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, previousLength);
                    imagePacketLength += previousLength;
                }
                // Copy the compressed data to PreviousArray.
                for (int k = 0; k < rowLength; k++) {
                    outCompArrayPV[k] = outCompArrayCUV[k];
                }
                outCompArrayPV[0] = 0x01;
            } else {
                if (outCompArrayPV[0] >= 60) {
                    if (imagePacketLength + rowLength > 112) {
                        imagePacketHeader[3] = imagePacketLength;
                        try {
                            headerBytes = new byte[imagePacketHeader.length];
                            for (int k = 0; k < imagePacketHeader.length; k++) {
                                headerBytes[k] = (byte) imagePacketHeader[k];
                            }
                            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                                    ^ imagePacketLength ^ 0x04;
                            dataBytes = new byte[imagePacketLength];
                            for (int k = 0; k < imagePacketLength; k++) {
                                dataBytes[k] = (byte) imagePacket[k];
                            }
                            checksum[0] = 0x04;
                            checksum[1] = xorValue;
                            checksumBytes = new byte[2];
                            for (int k = 0; k < 2; k++) {
                                checksumBytes[k] = (byte) checksum[k];
                            }
                        } catch (Exception e) {
                        }
                        imagePacketLength = 0;
                    }
                    System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, rowLength);
                    imagePacketLength += rowLength;
                    outCompArrayPV[0] = 0;
                }
                outCompArrayPV[0]++;
            }

            int totalLength = 0;
            if (headerBytes != null) {
                totalLength += headerBytes.length;
            }
            if (dataBytes != null) {
                totalLength += dataBytes.length;
            }
            if (checksumBytes != null) {
                totalLength += checksumBytes.length;
            }
            byte[] packet = new byte[totalLength];
            int pos = 0;
            if (headerBytes != null) {
                System.arraycopy(headerBytes, 0, packet, pos, headerBytes.length);
                pos += headerBytes.length;
            }
            if (dataBytes != null) {
                System.arraycopy(dataBytes, 0, packet, pos, dataBytes.length);
                pos += dataBytes.length;
            }
            if (checksumBytes != null) {
                System.arraycopy(checksumBytes, 0, packet, pos, checksumBytes.length);
            }
            if (packet.length > 0) {
                if (debug)
                    Log.d(LOG_TAG, "==================================================");
                if (debug) {
                    Log.d(LOG_TAG, "Packet :" + packetNo + " Length : " + packet.length);
                    packetNo++;
                }
                if (debug)
                    Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(packet, 0, packet.length));
                // A closed packet is copied into packets rather than sent.
                packets[packetCount] = new byte[packet.length];
                System.arraycopy(packet, 0, packets[packetCount], 0, packet.length);
                packetCount++;
            }
            previousLength = rowLength;
        }

        // As in compressAndSend, the pending row is appended and the remainder becomes the last
        // packet.
        System.arraycopy(outCompArrayPV, 0, imagePacket, imagePacketLength, previousLength);
        imagePacketLength += previousLength;
        imagePacketHeader[3] = imagePacketLength;
        byte[] headerBytes = null;
        byte[] dataBytes = null;
        byte[] checksumBytes = null;
        try {
            headerBytes = new byte[imagePacketHeader.length];
            for (int k = 0; k < imagePacketHeader.length; k++) {
                headerBytes[k] = (byte) imagePacketHeader[k];
            }
            int xorValue = xorChecksum(imagePacket, imagePacketLength) ^ 0x0D
                    ^ imagePacketLength ^ 0x04;
            dataBytes = new byte[imagePacketLength];
            for (int k = 0; k < imagePacketLength; k++) {
                dataBytes[k] = (byte) imagePacket[k];
            }
            checksum[0] = 0x04;
            checksum[1] = xorValue;
            checksumBytes = new byte[2];
            for (int k = 0; k < 2; k++) {
                checksumBytes[k] = (byte) checksum[k];
            }
        } catch (Exception e) {
        }

        int totalLength = 0;
        if (headerBytes != null) {
            totalLength += headerBytes.length;
        }
        if (dataBytes != null) {
            totalLength += dataBytes.length;
        }
        byte[] lastPacket = new byte[checksumBytes != null ? totalLength + checksumBytes.length : totalLength];
        int pos = 0;
        if (headerBytes != null) {
            System.arraycopy(headerBytes, 0, lastPacket, pos, headerBytes.length);
            pos += headerBytes.length;
        }
        if (dataBytes != null) {
            System.arraycopy(dataBytes, 0, lastPacket, pos, dataBytes.length);
            pos += dataBytes.length;
        }
        if (checksumBytes != null) {
            try {
                System.arraycopy(checksumBytes, 0, lastPacket, pos, checksumBytes.length);
            } catch (Exception e) {
                if (debug)
                    Log.d(LOG_TAG, "Error in logo packet...");
                e.printStackTrace();
            }
        }
        if (lastPacket.length > 0) {
            if (debug)
                Log.d(LOG_TAG, "==================================================1");
            if (debug)
                Log.d(LOG_TAG, "Packet :" + packetNo + " Length : " + lastPacket.length);
            if (debug)
                Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(lastPacket, 0, lastPacket.length));
            packets[packetCount] = new byte[lastPacket.length];
            System.arraycopy(lastPacket, 0, packets[packetCount], 0, lastPacket.length);
            packetCount++;
        }

        if (debug)
            Log.d(LOG_TAG, "Total packets : " + packetCount);

        for (int th = 0; th < packetCount; th++) {
            if (debug)
                Log.d(LOG_TAG,
                        "<><><><><><><><><><><><><><><><><><><><><><><><>");
            if (debug) {
                Log.d(LOG_TAG,
                        "NewPacket :"
                                + th + " Length : "
                                + packets[th].length);
            }
            if (debug) {
                Log.d(LOG_TAG,
                        "Packet Data :\n"
                                + HexString.bufferToHex(packets[th], 0,
                                packets[th].length));
            }
        }
        byte[][] trimmedPackets = null;
        try {

            // Copies the filled part of packets into an array sized to packetCount, so the caller
            // sees no null slots.
            trimmedPackets = new byte[packetCount][];
            if (debug)
                Log.d(LOG_TAG,
                        "#########################################");
            if (debug)
                Log.d(LOG_TAG,
                        "#########################################");
            if (debug)
                Log.d(LOG_TAG,
                        "Total packets : " + trimmedPackets.length);

            for (int i = 0; i < packetCount; i++) {
                int index = packets[i].length;
                trimmedPackets[i] = new byte[index];
                if (debug)
                    Log.d(LOG_TAG,
                            "Row : " + i + " Curr Len : "
                                    + index);
                System.arraycopy(packets[i], 0, trimmedPackets[i], 0, index);
                if (debug)
                    Log.d(LOG_TAG,
                            "Content : "
                                    + HexString.bufferToHex(trimmedPackets[i]));
            }

            if (debug) {
                Log.d(LOG_TAG,
                        "Total packets : " + trimmedPackets.length);
            }
            for (int th = 0; th < packetCount; th++) {
                if (debug) {
                    Log.d(LOG_TAG,
                            "************************************************");
                }
                if (debug) {
                    Log.d(LOG_TAG,
                            "NewPacket :" + (th + 1) + " Length : "
                                    + trimmedPackets[th].length);
                }
                if (debug) {
                    Log.d(LOG_TAG,
                            "Packet Data :\n"
                                    + HexString.bufferToHex(trimmedPackets[th], 0,
                                    trimmedPackets[th].length));
                }
            }
            return trimmedPackets;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return trimmedPackets;
    }

    /**
     * Sends PREFIX_BYTE, 193, END_BYTE and polls for the reply every 200 ms. A 0x80 reply holds
     * the caller another 4500 ms and then gives SUCCESS. Any other first byte is returned at once
     * through statusToCode, and an I/O error gives FAILURE.
     */
    private int printTestPage(OutputStream sendPrinterStream, InputStream reader) {
        int retValue = NO_RESPONSE;

        byte[] retRespBytes = new byte[10];
        byte[] testPrntPktBytes = {
                PREFIX_BYTE, (byte) 193, END_BYTE
        };

        if (reader == null || sendPrinterStream == null) {
            return FAILURE;
        }

        try {
            timedOut = false;
            sendPrinterStream.flush();
            startTimeout();
            SystemClock.sleep(200);
            sendPrinterStream.write(testPrntPktBytes);
            SystemClock.sleep(50);
            synchronized (reader) {
                while (true) {
                    if (timedOut) {
                        returnCode = NO_RESPONSE;
                        cancelTimeout();
                        return retValue;
                    }
                    SystemClock.sleep(200);
                    if (reader.available() > 0) {
                        break;
                    }
                }
                cancelTimeout();
                SystemClock.sleep(100);
                reader.read(retRespBytes);
            }
            if (retRespBytes[0] == (byte) 0x80) {
                if (debug)
                    Log.e(LOG_TAG, "Just Waiting........");
                SystemClock.sleep(4500);
                if (debug)
                    Log.e(LOG_TAG, "Waiting OVER");
            } else {
                return statusToCode(retRespBytes[0]);
            }
            if (debug) {
                Log.d(LOG_TAG,
                        "Test print success" + retRespBytes[0] + "\n" + HexString.bufferToHex(retRespBytes));
            }
        } catch (IOException e) {
            if (debug) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
            e.printStackTrace();
            return FAILURE;
        }
        if (debug)
            Log.e(LOG_TAG, "Out of API");
        retValue = statusToCode(retRespBytes[0]);
        return retValue;
    }

    /**
     * Reads four bytes as an int through a hex string. With reverseFlag false the order is
     * reversed, giving little-endian, so 80 01 00 00 reads as 0x00000180 = 384. A value of
     * 0x80000000 or more is outside parseInt's range and throws NumberFormatException.
     */
    private int readInt(byte[] byteArray, int startpos, boolean reverseFlag) {
        byte[] lbyte = new byte[4];

        if (reverseFlag) {
            lbyte[0] = byteArray[startpos];
            lbyte[1] = byteArray[startpos + 1];
            lbyte[2] = byteArray[startpos + 2];
            lbyte[3] = byteArray[startpos + 3];
        } else {
            lbyte[0] = byteArray[startpos + 3];
            lbyte[1] = byteArray[startpos + 2];
            lbyte[2] = byteArray[startpos + 1];
            lbyte[3] = byteArray[startpos];
        }
        return Integer.parseInt(HexString.bufferToHex(lbyte), 16);
    }

    /**
     * Masking off bits 0x20 and 0x0F leaves 0xD0 for font bytes 0xD0 to 0xD7. So 0xD3 gives true,
     * while 0x93 masks to 0x90 and gives false.
     */
    private static boolean isRotatedFont(byte type) {
        boolean status = false;

        if (debug)
            Log.d(LOG_TAG, "getFontOrientation Font : " + type);

        if (((type & 0xFF) & ~0x2F) == 0xD0) {
            if (debug)
                Log.d(LOG_TAG, "getFontOrientation True: " + (type & 0xFF));
            status = true;
        } else {
            if (debug)
                Log.d(LOG_TAG, "getFontOrientation False : " + (type & 0xFF));
            status = false;
        }
        return status;
    }

    /**
     * Reads the 14-byte file header and the 40-byte info header. Fields are taken at offsets 2 and
     * 10 of the first and 4, 8, 14 and 20 of the second. Only 24 or 32 bits per pixel returns
     * true; a field above the signed int range, such as a top-down image's negative height,
     * returns false. The stream is then moved on to the pixel data, at the header's data offset.
     */
    private boolean readBmpHeader(File f, InputStream reader) {

        // Both reads take the bytes as returned, so a header field is only as good as the read
        // that fetched it.
        boolean returnValue = false;
        byte[] bmpHeader = new byte[14], bmpInfoHeader = new byte[40];

        byte[] tempbyte = null;
        int bytesRead = 0;

        try {

            bytesRead = reader.read(bmpHeader, 0, 14);
            if (bytesRead > 0 || bytesRead == 14) {

                tempbyte = new byte[2];
                System.arraycopy(bmpHeader, 0, tempbyte, 0, 2);
                // Little-endian type field; only 19778 lets parsing continue.
                bmpType = readUnsignedShort(tempbyte, 0, false);

                tempbyte = new byte[4];
                System.arraycopy(bmpHeader, 2, tempbyte, 0, 4);
                bmpFileSize = readInt(tempbyte, 0, false);

                tempbyte = new byte[4];
                System.arraycopy(bmpHeader, 10, tempbyte, 0, 4);
                bmpDataOffset = readInt(tempbyte, 0, false);

                if (19778 == bmpType) {
                    bytesRead = reader.read(bmpInfoHeader, 0, 40);
                    if (bytesRead > 0 || bytesRead == 40) {

                        tempbyte = new byte[4];
                        System.arraycopy(bmpInfoHeader, 0, tempbyte, 0, 4);
                        bmpInfoSize = readInt(tempbyte, 0, false);

                        tempbyte = new byte[4];
                        System.arraycopy(bmpInfoHeader, 4, tempbyte, 0, 4);
                        bmpWidth = readInt(tempbyte, 0, false);

                        tempbyte = new byte[4];
                        System.arraycopy(bmpInfoHeader, 8, tempbyte, 0, 4);
                        bmpHeight = readInt(tempbyte, 0, false);

                        tempbyte = new byte[2];
                        System.arraycopy(bmpInfoHeader, 14, tempbyte, 0, 2);

                        // The two bytes of the bits-per-pixel field are compared directly: 24 sets
                        // is24Bit, 32 clears it, and any other value, such as 8 or 1, returns
                        // false.
                        is24Bit = false;
                        if (tempbyte[0] == 24 && tempbyte[1] == 0) {
                            is24Bit = true;
                        } else if (tempbyte[0] == 32 && tempbyte[1] == 0) {
                            is24Bit = false;
                        } else {
                            return returnValue;
                        }
                        bmpBitsPerPixel = readUnsignedShort(tempbyte, 0, false);

                        tempbyte = new byte[4];
                        System.arraycopy(bmpInfoHeader, 20, tempbyte, 0, 4);
                        bmpImageSize = readInt(tempbyte, 0, false);

                        // The 14-byte and 40-byte headers, 54 bytes in all, are already consumed.
                        // Skipping offset minus 54 reaches the pixels even when a longer info
                        // header or a palette comes first: an offset of 138 skips 84 bytes.
                        reader.skip(bmpDataOffset - 54);
                        returnValue = true;

                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    private static byte[][] releaseBuffers(String data) {
        byte[][] printerPackets = null;
        Vector packetVector = null;
        System.gc();
        if (packetVector != null) {
            printerPackets = new byte[packetVector.size()][];
            for (int count = 0; count < packetVector.size(); ++count) {
                printerPackets[count] = (byte[]) packetVector.elementAt(count);
                packetVector.setElementAt(null, count);
            }
            packetVector.removeAllElements();
        }

        return printerPackets;

    }

    private byte[][] makeBlankRows(short lineNo) {
        byte[][] packet = new byte[lineNo][];
        byte[] temp = {
                (byte) 0x90, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
                (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
                (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
                (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
                (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20,
        };
        temp = frameCommand(temp);

        for (int count = 0; count < packet.length; ++count) {
            packet[count] = temp;
        }
        return packet;
    }

    /**
     * Sends PREFIX_BYTE, 192, END_BYTE, pauses 500 ms, waits for a reply and returns statusToCode
     * of its first byte. On timeout it returns NO_RESPONSE while setting returnCode to FAILURE.
     * After the read it keeps the stream lock through a further 1-second sleep, so the drainer
     * cannot touch the stream during that time.
     */
    private int diagnose(OutputStream sendPrinterStream, InputStream reader) {
        int retValue = FAILURE;
        byte[] diagnoseReplyBytes = new byte[10];
        byte[] diagnoseQueryBytes = {
                PREFIX_BYTE, (byte) 192, END_BYTE
        };

        if (reader == null || sendPrinterStream == null) {
            return retValue;
        }
        timedOut = false;
        try {

            sendPrinterStream.flush();
            startTimeout();
            SystemClock.sleep(200);
            sendPrinterStream.write(diagnoseQueryBytes);

            SystemClock.sleep(500);

            synchronized (reader) {
                while (true) {
                    if (timedOut) {
                        returnCode = FAILURE;
                        cancelTimeout();
                        return NO_RESPONSE;

                    }

                    if (reader.available() > 0) {
                        break;
                    }
                }
                cancelTimeout();

                reader.read(diagnoseReplyBytes);
                SystemClock.sleep(1000);
            }
            if (debug) {
                Log.d(LOG_TAG, "Printer diagnose success" + HexString.bufferToHex(diagnoseReplyBytes));
            }

        } catch (IOException e) {
            if (debug) {
                Log.d(LOG_TAG,
                        "printer diagnose exception");
            }
            e.printStackTrace();
        }
        retValue = statusToCode(diagnoseReplyBytes[0]);
        return retValue;
    }

    /**
     * Takes the current streams from Setup and clears its connected flag. The public calls fetch
     * streams again only when Setup next reports both ready and connected.
     */
    private void reinitStreams() {

        inStream = setup.getInStream();
        outStream = setup.getOutStream();
        setup.setConnected(false);

        if (debug)
            Log.d(LOG_TAG, "IO streams Printer re initialized");

    }

    /**
     * Sends PREFIX_BYTE, 194, END_BYTE, then polls every 100 ms for a reply without holding the
     * stream lock, taking the lock only to read one byte. It waits 500 ms before the read and 1800
     * ms after it. Any exception, an interrupted sleep included, leaves the byte zero and gives
     * FAILURE.
     */
    private int feedPaper(OutputStream sendPrinterStream, InputStream reader) {
        int returnValue = FAILURE;

        byte[] cutterRetBytes = new byte[1];
        byte[] cutterPrintBytes = {
                PREFIX_BYTE, (byte) 194, END_BYTE
        };

        if (reader == null || sendPrinterStream == null) {
            return FAILURE;
        }
        timedOut = false;
        try {

            sendPrinterStream.flush();
            sendPrinterStream.write(cutterPrintBytes);

            // Here the timer is armed after the write, so the 8-second limit covers only the reply
            // wait.
            startTimeout();
            do {
                if (timedOut) {
                    cancelTimeout();
                    return NO_RESPONSE;
                }
                Thread.sleep(100);
            } while (reader.available() <= 0);

            cancelTimeout();
            Thread.sleep(500);

            synchronized (reader) {
                reader.read(cutterRetBytes);
            }

            Thread.sleep(1800);
            if (debug) {
                Log.d(LOG_TAG, "PaperFeed" + HexString.bufferToHex(cutterRetBytes));
            }
        } catch (Exception e) {
            if (debug) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
            e.printStackTrace();
        }

        returnValue = statusToCode(cutterRetBytes[0]);
        return returnValue;
    }

    private TimerTask createJunkTask() {
        return new GenJunkTimerTask(this);
    }

    /**
     * Reads the header, drains waiting input, then prints the pixels. The header read must come
     * first, because it sets the bmp fields and leaves the stream at the pixel data. An unreadable
     * or unsupported header closes the stream and returns BMP_FILE_ERROR.
     */
    private int printBmpStream(OutputStream sendPrinterStream, InputStream imgStream) {
        int returnvalue = FAILURE;
        if (readBmpHeader(null, imgStream) != true) {
            try {
                imgStream.close();
            } catch (Exception e) {
            }
            return BMP_FILE_ERROR;
        }
        flushJunkData();
        returnvalue = printBmpData(null, sendPrinterStream, imgStream);
        if (debug)
            Log.d(LOG_TAG, "value reg" + returnvalue);

        return returnvalue;
    }

    /**
     * Starts the drainer thread and schedules the junk task once, after junkDelayMillis. Any
     * exception sets returnCode to FAILURE.
     */
    private void startJunkFlush() {
        try {
            if (debug) {
                Log.i(LOG_TAG, "Start Junk Timer.........");
            }
            junkThread = new JunkDrainer();
            junkThread.start();

            junkTimer = new Timer();
            junkTask = createJunkTask();
            junkTimer.schedule(junkTask, junkDelayMillis);
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * The interrupt wakes the drainer from its sleep so its handler ends the thread. Setting
     * junkDone also ends the drainer's loops if it is between sleeps.
     */
    private void stopJunkFlush() {
        try {
            if (debug) {
                Log.i(LOG_TAG, "Cancel Junk Timer.........");
            }
            junkThread.interrupt();
            junkThread = null;

            junkTimer.cancel();
            junkTask = null;
            junkTimer = null;
            junkThread = null;
            junkDone = true;
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Clears junkDone, starts draining, then checks every 50 ms until junkDone turns true. It then
     * stops the drainer and sleeps 500 ms. The call blocks for as long as junkDone stays false.
     */
    private void flushJunkData() {
        try {
            if (debug)
                Log.i(LOG_TAG, "FlushJunkData");

            junkDone = false;
            startJunkFlush();

            do {
                if (debug)
                    Log.e(LOG_TAG, "Waiting for Junk......!");
                Thread.sleep(50);
            } while (!junkDone);

            stopJunkFlush();
            if (debug)
                Log.i(LOG_TAG, "Just a sleep......!");
            Thread.sleep(500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TimerTask createTimeoutTask() {
        return new TimeoutTask(this);
    }

    /**
     * Creates a fresh Timer on each call and schedules the timeout task after timeoutMillis.
     * Because timeoutTimer is static, a second start before cancelTimeout replaces the reference
     * to the earlier timer.
     */
    private void startTimeout() {
        try {
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            if (debug)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
            timeoutTimer.schedule(timeoutTask, timeoutMillis);
        } catch (Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Cancelling the Timer discards its pending task, so a reply that came in time keeps timedOut
     * false. With no timer started, the null dereference is caught and returnCode becomes FAILURE.
     */
    final void cancelTimeout() {
        try {
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            if (debug)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
        } catch (Exception e) {
            returnCode = FAILURE;
        }

    }

    /* Device checking purpose only */
    private synchronized int checkDevice() {
        // Gates the device calls. It returns NOT_ACTIVATED unless setup.isDemoMode() is true, and
        // NOT_SUPPORTED for any activation type other than the three listed. Otherwise it resets
        // the device and checks the licence type. DEVICE_LIST needs a verified device, verifying
        // now if needed and giving INVALID_DEVICE_ID on failure. FULL_VERSION and DEMO_MODE pass,
        // and any other licence type keeps NOT_ACTIVATED.
        int retval = NOT_ACTIVATED;
        if (setup.isDemoMode()) {
            Setup.ActivationType deviceId = setup.getActivationType();
            if (deviceId != Setup.ActivationType.PRIDE_GEN
                    && deviceId != Setup.ActivationType.LEGEND_GEN
                    && deviceId != Setup.ActivationType.BOTH_GEN_ESC) {
                retval = NOT_SUPPORTED;

            } else {

                // The device is reset over the current streams on every call that gets this far,
                // before the licence check.
                setup.doDeviceReset(outStream, inStream);

                if (setup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {

                    if (setup.isDeviceVerified()) {

                        retval = SUCCESS;

                    } else if (setup.verifyDevice(null, outStream, inStream) == 0) {

                        retval = SUCCESS;

                    } else {

                        retval = INVALID_DEVICE_ID;

                    }
                } else if (setup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
                    retval = SUCCESS;
                } else if (setup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
                    retval = SUCCESS;
                }
            }
        }
        return retval;
    }

    /* Waits for some time after an error status */
    private void waitAfterError() {
        // Blocks the calling thread for 3 seconds. statusToCode runs it for each printer error
        // status, so each such error adds 3 s to the call that received it.
        if (debug)
            Log.d(LOG_TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
        try {
            SystemClock.sleep(3000);
        } catch (Exception ex) {
            return;
        }
        if (debug)
            Log.d(LOG_TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
    }

    /* Prints the items queued in the vector */
    private int printQueuedItems() {
        // Builds packets for each queue entry in order, four lines per packet, and sends them from
        // index 0 through sendPacketsResumable. The first entry that fails returns its status, and
        // the entries after it are not sent. Entries stay in the queue either way. An empty queue
        // gives NO_DATA; an exception while building or sending gives FAILURE.
        int retVal = FAILURE;
        int totalNoOfElements = printQueue.size();
        if (!printQueue.isEmpty()) {
            if (debug)
                Log.e(LOG_TAG, " loop to print Total size : " + totalNoOfElements);
            PrintEntry currentRecord = null;
            int count = 0;
            while (count < totalNoOfElements) {
                try {

                    if (debug)
                        Log.d(LOG_TAG, "Going to getPrintCommands");

                    if (debug)
                        Log.e(LOG_TAG, "Packet Index Value: " + count);

                    currentRecord = (PrintEntry) printQueue.elementAt(count);
                    currentPackets = buildTextPackets(currentRecord.text, currentRecord.font,
                            (byte) 4, currentRecord.smallFont);

                    resumeIndex = 0;
                    retVal = sendPacketsResumable(currentPackets);

                    if (debug)
                        Log.d(LOG_TAG, "Packet loop to print : " + retVal);

                    if (retVal != SUCCESS) {
                        return retVal;
                    }
                    count++;
                } catch (Exception e) {
                    if (debug)
                        Log.d(LOG_TAG, "Exception is in loopToPrint " + e);
                    if (debug)
                        e.printStackTrace();
                    return FAILURE;
                }
            }
            // Reached only when every entry was sent, so it equals the queue size.
            printLoopIndex = count;
            retVal = SUCCESS;
        } else {
            retVal = NO_DATA;
            if (debug)
                Log.e(LOG_TAG, " NO DATA IN VECTOR");
        }
        return retVal;
    }

    /* Prints the queued data */
    private int printPending() {
        // One pass over the queue; printCopies calls it once per copy.
        int retVal = FAILURE;

        if (debug)
            Log.d(LOG_TAG, "Inside handle Printing");
        retVal = printQueuedItems();
        if (debug)
            Log.d(LOG_TAG, "loop inside" + retVal);
        return retVal;
    }

    /* Making rows from bmp file and returned a packet */
    public byte[][] bGenerateBmpPackets(File fBmpFile) {
        // Builds image packets from a bitmap file without sending them, for later printing through
        // iBmpPrint(byte[][]). It returns null, with returnCode set, when the device check, file
        // open, header read or conversion fails.
        byte[][] Bmppackets = null;
        FileInputStream imgStream = null;
        int retval = FAILURE;
        if (debug)
            Log.e(LOG_TAG, "bGenerateBmpPackets");

        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }

        retval = checkDevice();
        if (retval != 0) {
            returnCode = retval;
        } else {
            try {
                imgStream = new FileInputStream(fBmpFile);
            } catch (Exception e) {
                e.printStackTrace();
                returnCode = BMP_FILE_ERROR;
                return Bmppackets;
            }
            // The header read sets the bmp fields and positions the stream, which
            // convertBmpToPackets relies on.
            if (readBmpHeader(null, imgStream) != true) {
                returnCode = BMP_FILE_ERROR;
                try {
                    imgStream.close();
                } catch (Exception e) {
                }
            } else {

                try {
                    Bmppackets = convertBmpToPackets(null, imgStream);
                    if (debug)
                        Log.d(LOG_TAG, "bGetBmpSavedPackets....1:\n"
                                + Bmppackets.length);
                } catch (NullPointerException e) {
                    returnCode = FAILURE;
                }

            }
        }
        return Bmppackets;
    }

    /* Add data to the vector for print */
    public int iAddData(byte bFont, String stTextData) {
        // Queues text with a font without sending anything; iStartPrinting prints the queue. This
        // local shadows the returnCode field, so iAddData never changes what iGetReturnCode
        // reports. It returns DEMO_VERSION, PARAM_ERROR for null or empty text, the checkDevice
        // status, FAILURE for a font outside 1..16, or SUCCESS.
        int returnCode = SUCCESS;
        PrintEntry pe = null;
        int retval = 0;

        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }

        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }

        if (stTextData == null || stTextData.length() == 0) {
            return PARAM_ERROR;
        }

        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }

        if (debug)
            Log.d(LOG_TAG, "printer mode add text");

        // Font constants run from FONT_LARGE_NORMAL (1) to FONT_180_UL_SMALL_BOLD (16). Bytes
        // above 0x7F are negative and fail as well.
        if (bFont < FONT_LARGE_NORMAL || bFont > FONT_180_UL_SMALL_BOLD) {
            return FAILURE;
        }

        // Constants 1 to 8 map to font bytes 0x90 to 0x97, and the rotated 9 to 16 map to 0xD0 to
        // 0xD7. The small variants set useSmallFont, which gives 42-character lines. Example:
        // FONT_180_SMALL_NORMAL (0x0B) maps to 0xD2 with small lines.
        if (bFont == FONT_LARGE_NORMAL) {
            useSmallFont = false;
            currentFont = (byte) 0x90;
        } else if (bFont == FONT_LARGE_BOLD) {
            useSmallFont = false;
            currentFont = (byte) 0x91;
        } else if (bFont == FONT_SMALL_NORMAL) {
            useSmallFont = true;
            currentFont = (byte) 0x92;
        } else if (bFont == FONT_SMALL_BOLD) {
            useSmallFont = true;
            currentFont = (byte) 0x93;
        } else if (bFont == FONT_UL_LARGE_NORMAL) {
            useSmallFont = false;
            currentFont = (byte) 0x94;
        } else if (bFont == FONT_UL_LARGE_BOLD) {
            useSmallFont = false;
            currentFont = (byte) 0x95;
        } else if (bFont == FONT_UL_SMALL_NORMAL) {
            useSmallFont = true;
            currentFont = (byte) 0x96;
        } else if (bFont == FONT_UL_SMALL_BOLD) {
            useSmallFont = true;
            currentFont = (byte) 0x97;
        } else if (bFont == FONT_180_LARGE_NORMAL) {
            useSmallFont = false;
            currentFont = (byte) 0xD0;
        } else if (bFont == FONT_180_LARGE_BOLD) {
            useSmallFont = false;
            currentFont = (byte) 0xD1;
        } else if (bFont == FONT_180_SMALL_NORMAL) {
            useSmallFont = true;
            currentFont = (byte) 0xD2;
        } else if (bFont == FONT_180_SMALL_BOLD) {
            useSmallFont = true;
            currentFont = (byte) 0xD3;
        } else if (bFont == FONT_180_UL_LARGE_NORMAL) {
            useSmallFont = false;
            currentFont = (byte) 0xD4;
        } else if (bFont == FONT_180_UL_LARGE_BOLD) {
            useSmallFont = false;
            currentFont = (byte) 0xD5;
        } else if (bFont == FONT_180_UL_SMALL_NORMAL) {
            useSmallFont = true;
            currentFont = (byte) 0xD6;
        } else if (bFont == FONT_180_UL_SMALL_BOLD) {
            useSmallFont = true;
            currentFont = (byte) 0xD7;
        }

        // Multi-line text is queued as one entry per line, all with the same font. splitTokens
        // drops empty lines, so "A\n\nB" queues two entries.
        if (stTextData.contains("\n")) {
            String[] textToAdd = splitTokens(stTextData, "\n");

            if (debug)
                Log.e(LOG_TAG, "Newlines found : " + textToAdd.length);

            for (int count = 0; count < textToAdd.length; ++count) {
                pe = new PrintEntry();
                pe.font = currentFont;
                if (textToAdd[count].length() == 0) {
                    textToAdd[count] = " ";
                }
                if (debug)
                    Log.e(LOG_TAG, "Adding Data : " + textToAdd[count]);
                pe.text = textToAdd[count];
                pe.smallFont = useSmallFont;
                printQueue.addElement(pe);
            }
        } else {
            // Text without a newline is queued as one entry; buildTextPackets later cuts it into
            // printer lines.
            pe = new PrintEntry();
            pe.font = currentFont;
            pe.text = stTextData;
            pe.smallFont = useSmallFont;
            printQueue.addElement(pe);
            if (debug)
                Log.d(LOG_TAG, ">> Add text :\n" + pe.text);
        }
        return returnCode;
    }

    /* Print barcode */
    public int iBarcodePrint(byte bBarcodeType, String stData) {
        // After the mode, stream and device checks, delegates to printBarcode, which validates the
        // type and the data.
        int retval = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        retval = printBarcode(outStream, inStream, bBarcodeType, stData);
        return retval;
    }

    /* Print Image from Resource */
    public int iBmpPrint(Context contextOfApp, int iResId) {
        // Opens raw resource iResId through the app's resources and prints it as a bitmap; a
        // resource that cannot be opened gives BMP_FILE_ERROR.
        InputStream imgStream = null;
        int retval = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        try {
            if (debug)
                Log.d(LOG_TAG, "Extracting the resourse");
            imgStream = contextOfApp.getResources().openRawResource(iResId);
            if (debug)
                Log.d(LOG_TAG, "Resourse extracted");

        } catch (Exception e) {
            if (debug)
                Log.d(LOG_TAG, "Resource not found");
            return BMP_FILE_ERROR;
        }
        retval = printBmpStream(outStream, imgStream);
        return retval;
    }

    /* Print Image from file */
    public int iBmpPrint(File fBmpFile) {
        // Opens the file and prints it; a file that cannot be opened gives BMP_FILE_ERROR, and the
        // print path closes the stream.
        FileInputStream imgStream = null;
        int retval = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        try {
            imgStream = new FileInputStream(fBmpFile);
        } catch (Exception e) {
            e.printStackTrace();
            return BMP_FILE_ERROR;
        }
        retval = printBmpStream(outStream, imgStream);
        return retval;
    }

    /* Print Image from InputStream */
    public int iBmpPrint(InputStream isBmpDataInpStream) {
        // The given stream is read from its current position as a BMP file, and the print path
        // closes it on its normal outcomes.
        int retval = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        retval = printBmpStream(outStream, isBmpDataInpStream);
        return retval;
    }

    /* Print saved Image packets */
    public int iBmpPrint(byte[][] bSavedBmpPackets) {
        // Sends packets saved from bGenerateBmpPackets. Null packets or streams give PARAM_ERROR
        // before the device check runs.
        int retval = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        if (inStream == null || outStream == null ||
                bSavedBmpPackets == null) {
            return PARAM_ERROR;
        }
        retval = checkDevice();
        if (retval != 0) {
            return retval;
        }
        retval = printPackets(outStream, inStream,
                bSavedBmpPackets);
        return retval;
    }

    /* Run device diagnose */
    public int iDiagnose() {
        // Runs the diagnose command after the stream and device checks; there is no full-mode
        // check here.
        int result = FAILURE;
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        result = checkDevice();
        if (result != 0) {
            return result;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        result = diagnose(outStream, inStream);
        return result;
    }

    /* Clear vector's data */
    public int iFlushBuf() {
        // Empties the shared text queue, so the next iStartPrinting sends only text queued after
        // this call.
        int result = SUCCESS;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        result = checkDevice();
        if (result != 0) {
            return result;
        }
        printPending = true;
        printQueue.removeAllElements();
        if (debug)
            Log.d(LOG_TAG, "REMOVE ALL ELEMENTS CLEAR ");
        result = SUCCESS;
        return result;
    }

    /* return last error code */
    public int iGetReturnCode() {
        // Returns the last code a worker stored; calls that return their status directly may leave
        // an older value here.
        return returnCode;
    }

    /* Feed paper to Line position */
    public int iPaperFeed() {
        // After the mode, stream and device checks, delegates to feedPaper.
        int result = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        result = checkDevice();
        if (result != 0) {
            return result;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        result = feedPaper(outStream, inStream);
        return result;
    }

    /* Prints the queued data the given number of times */
    public int iStartPrinting(int iNoofPrints) {
        // Prints the queued text iNoofPrints times. A count below 1 gives PARAM_ERROR, and in this
        // call the stream check comes before the device check.
        int result = FAILURE;
        if (!setup.isFullMode()) {
            return DEMO_VERSION;
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        if (iNoofPrints < 1) {
            return PARAM_ERROR;
        }
        result = checkDevice();
        if (result != 0) {
            return result;
        }
        result = printCopies(outStream, inStream, iNoofPrints);
        return result;
    }

    /* Print test page */
    public int iTestPrint() {
        // Runs the test page command. On success it returns only after the reply plus 4.5 s.
        int result = FAILURE;
        if (debug) {
            Log.e(LOG_TAG, "In the API");
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        result = checkDevice();
        if (result != 0) {
            return result;
        }
        if (inStream == null || outStream == null) {
            return FAILURE;
        }
        result = printTestPage(outStream, inStream);
        return result;
    }

    /* Get the device serial number */
    public String sGetSerialNumber() {
        // Returns the serial text or null; after null, iGetReturnCode gives the reason.
        String serialNumber = null;
        if (debug) {
            Log.e(LOG_TAG, "In the API");
        }
        if (setup.isReady() && setup.isConnected()) {
            reinitStreams();
        }
        int result = FAILURE;
        result = checkDevice();
        if (result != 0) {
            returnCode = result;
            return serialNumber;
        }
        if (inStream == null || outStream == null) {
            returnCode = FAILURE;
            return serialNumber;
        }

        serialNumber = readSerialNumber(outStream, inStream);
        return serialNumber;
    }

    /**
     * One queued text item: the printer font byte, the text, and whether its lines are cut at 42
     * characters rather than 24.
     */
    private class PrintEntry {
        public byte font;
        public String text;
        public boolean smallFont;
    }

    /**
     * Reads and discards whatever arrives on inStream until junkDone is set or the thread is
     * interrupted. Each available() and read call locks inStream, the lock the reply waits hold,
     * so draining and a reply read do not overlap.
     */
    class JunkDrainer extends Thread {
        private JunkDrainer() {
        }

        @Override
        public void run() {

            try {
                if (debug)
                    Log.e(LOG_TAG, "Checking the JUNK availability.......!");
                int available = 0, read = 0;
                byte[] buffer = null;

                while (true) {

                    // Checks every 50 ms until bytes are waiting or draining is over.
                    do {

                        if (debug)
                            Log.i(LOG_TAG, "Check availability : " + available);

                        synchronized (inStream) {
                            available = inStream.available();
                        }

                        if (debug)
                            Log.i(LOG_TAG, "Current JUNK availabile : " + available);
                        Thread.sleep(50);

                    } while (available == 0 && !junkDone);

                    // A 25 ms pause lets more of a burst arrive before junkDone is checked and the
                    // bytes are read.
                    Thread.sleep(25);

                    if (debug)
                        Log.i(LOG_TAG, "toWaitForJunkAvailability: " + junkDone);

                    if (junkDone) {
                        if (debug)
                            Log.i(LOG_TAG, "Just another try to kill the thread..!");
                        break;
                    }

                    // Whatever is waiting is read into a buffer that is then dropped.
                    if (available > 0 && !junkDone) {
                        buffer = new byte[available];

                        synchronized (inStream) {
                            read = inStream.read(buffer);
                        }

                        if (debug) {
                            Log.i(LOG_TAG, "Something Junk is Available.......: "
                                    + available + ", and read: " + read);
                        }
                        read = 0;
                    }
                    Thread.sleep(50);
                    available = 0;
                }

            } catch (Exception e) {
                if (debug)
                    Log.e(LOG_TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

                // The interrupt from stopJunkFlush arrives as an InterruptedException from sleep
                // and ends the thread here. Setting junkDone also releases flushJunkData's wait if
                // that is still running.
                junkDone = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

}
