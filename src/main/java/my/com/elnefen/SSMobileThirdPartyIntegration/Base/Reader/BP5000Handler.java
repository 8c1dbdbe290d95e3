/*
 * Runs a Bluetooth reader that also prints, using a framed protocol in which every frame starts
 * with 0x3e, has a 6-byte header with a big-endian payload length, and ends with an XOR checksum
 * byte. Commands go out through executeCmd, which blocks on the Bluetooth adapter and parses the
 * direct reply into the command object. Unsolicited frames arrive through didReceivedBTData and
 * are dispatched by postEvent. Printing and transaction-status queries send their requests from
 * background threads and learn the outcome only from later events, handled by handlePrintingFinish
 * and handleGetTransactionStatusResult. Only initPrinter resets the print count, so it must run
 * before a job's addPrintLine calls.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluePadCommand;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParserBuilder;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IPrinterMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO.ThirdPartyPrintingStatus;

/**
 * Singleton reached through getInstance. It inherits the generic reader flow from BluepadHandler
 * and overrides command execution, frame reception and event dispatch for this device.
 */
final class BP5000Handler extends BluepadHandler implements IPrinterMethod {
	
	/**
	 * volatile makes the unlocked test in getInstance see either null or a reference that was
	 * published after init had run.
	 */
	private static volatile BP5000Handler instance = null;
	private static final String TAG = "BP5000";
	/**
	 * Characters of the print lines accepted since the last initPrinter. addPrintLine adds to it
	 * and refuses any line that would bring the total to BaseConstants.MAX_PRINTER_BUFFER_BYTES.
	 */
	private int printContentSize = 0;
	
	/**
	 * Created and initialised once, under the class lock, and published only once initialised. The
	 * private constructor asserts that no instance exists yet.
	 */
	public static final BP5000Handler getInstance() {
		if ( instance == null ) {
			synchronized (BP5000Handler.class) {
				if ( instance == null ) {
					BP5000Handler newInstance = new BP5000Handler();
					newInstance.init();
					instance = newInstance;
				}
			}
		}
		return instance;
	}
	
	private BP5000Handler() {
		Assert.assertTrue("Duplication of singleton instance", instance == null);
	}

	@Override
	protected void init() {
		super.init();
	}

	@Override
	protected void prepareParser() {
		// These figures match the frames executeCmd checks: a 6-byte header opening with 0x3e, the
		// payload length at offset 4, and one trailing checksum byte.
		setParser(BufferParserBuilder.newBuilder().withHeader(6, (byte)0x3e).withSuffix(1).withDataLengthOffset(4).build());
		
	}

	/**
	 * In flight mode the shared key must come first. If performKeyHandshake yields no key, ret
	 * stays -1 and the base handshake is never attempted.
	 */
	@Override
	public int performHandshakeWithDevice(BluetoothAdapterHandler bluetooth) {
		byte[] response = null;
		if(BaseUtils.getIsMposFlightMode()){
			response = performKeyHandshake();
		}
		
		// Outside flight mode frames go plain, so no shared key is needed before the handshake.
		int ret = -1;
		if (response != null || !BaseUtils.getIsMposFlightMode()) {
			ret = super.performHandshakeWithDevice(bluetooth);
		}
		
		return ret;
	}
	
	/**
	 * Does nothing when no reader is connected, and then printContentSize keeps its old value.
	 * Otherwise the base class prepares, the count is zeroed and the receipt init command is sent
	 * synchronously.
	 */
	@Override
	public void initPrinter() {
		if (!isReaderConnected()) {
			return;
		}
		
		super.initPrinter();
		
		printContentSize = 0;
		BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_RECEIPT).setData(BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_INIT_PRINTING);
		executeCmd(cmd);
	}
	
	@Override
	public boolean addPrintLine(ThirdPartyPrintLineVO printLineVO) {
		if (!isReaderConnected()) {
			return false;
		}
		
		// Only font sizes 0 and 1 pass.
		if (printLineVO.getFontSize() < 0 || printLineVO.getFontSize() > 1) {
			return false;
		}
		
		// Font space must fit the single unsigned byte that doStartPrinting writes for it.
		if (printLineVO.getFontSpace() < 0 || printLineVO.getFontSpace() > 255) {
			return false;
		}
		
		if (printLineVO.getFontSize() > 0x3f) {
			printLineVO.setFontSize(0x3f);
		}
		
		// Counts String characters, not encoded bytes. A refused line's length leaves the total.
		printContentSize += printLineVO.getContent().length();
		
		// The total must stay strictly below the limit. With a limit of 100 and 90 characters
		// counted, a 10-character line reaches 100 and is refused. Subtracting it back leaves 90,
		// so a shorter line can still fit.
		if (printContentSize >= BaseConstants.MAX_PRINTER_BUFFER_BYTES) {
			printContentSize -= printLineVO.getContent().length();
			return false;
		}
		
		return super.addPrintLine(printLineVO);
	}
	
	/**
	 * The base class is told first, even when the reader turns out to be disconnected; in that
	 * case the failure is reported at once. Otherwise the line sends, which block on the link, run
	 * on a new thread so this method returns immediately.
	 */
	@Override
	public void startPrinting() {
		super.startPrinting();
		if (!isReaderConnected()) {
			raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterNotConnected);
			return;
		}
		//以分段模式执行：
		//依次发送printLine
		//发送完毕后执行正式打印
		new Thread(new Runnable() {			
			@Override
			public void run() {
				doStartPrinting();
			}
		}).start();
	}

	/**
	 * Without a connection, the not-connected result is raised on the caller's thread. Otherwise
	 * the query is sent on a new thread. Its result comes back later as a file event or a failure
	 * event, which postEvent hands to handleGetTransactionStatusResult.
	 */
	@Override
	public void getTransactionStatus(ThirdPartyIntegrationRequestVO requestVo) {
		super.getTransactionStatus(requestVo);
		if (!isReaderConnected()) {
			ThirdPartyIntegrationResponseVO vo = new ThirdPartyIntegrationResponseVO();
			vo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_NOT_CONNECTED);
			super.raiseReaderGotTransactionResult(vo);
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					processGetTransactionStatus(requestVo);
				}
			}).start();
		}
	}
	
	/**
	 * Sends the shared-key handshake command with a 10-second timeout and offline encryption
	 * turned off. The decrypted key is given to SecurityHandler as Base64 before it is checked; a
	 * null or empty key makes this return null.
	 */
	private byte[] performKeyHandshake() {
		BluePadCommand.BP5000Command cmd = ((BluePadCommand.BP5000Command)BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_SYSTEM).setData(BaseConstants.BASE_COMMAND_SYSTEM_SHARED_KEY_HANDSHAKE)
											.setTimeout(10 * 1000)).setOfflineEncrypt(false);
		executeCmd(cmd);
		
		byte[] sharedKey = decryptSharedKey(cmd);	
		SecurityHandler.setSharedAESKeyForReader(BaseUtils.arrayToBase64String(sharedKey));	
		
		return sharedKey != null && sharedKey.length > 0 ? sharedKey : null;
	}
	
	/**
	 * Reply layout: bytes 0-1 hold a big-endian value equal to the ciphertext length plus 2, bytes
	 * 2-3 hold the plain key length, and the ciphertext follows from byte 4. For 00 22 00 20 the
	 * ciphertext is 32 bytes (bytes 4 to 35), and the key keeps the first 32 decrypted bytes. A
	 * reply under 4 bytes gives null.
	 */
	private byte[] decryptSharedKey(BluePadCommand cmd) {
		byte[] response = cmd.getResponseData();
		if (response != null && response.length >= 4) {
			 // 密文长度
			int cipheredLength = (((response[0] & 0xff) << 8) | (response[1] & 0xff)) - 2;
            // 原始共享密钥长度
            int oriKeyLength = ((response[2] & 0xff) << 8) | (response[3] & 0xff);
            
            // Rejects a negative length, which comes from a first field under 2, and a ciphertext
            // that would run past the reply.
            if (cipheredLength < 0 || cipheredLength + 4 > response.length) {
            	return null;
            }
            
            //处理密文
            byte[] cipheredData = BaseUtils.createByteBuffer(response, 4, cipheredLength + 4);
            byte[] plainKeyRaw = SecurityHandler.processAes256Decryption(cipheredData, BaseConstants.BASE_KEY_AES256);
            
            // Decryption uses the fixed BaseConstants.BASE_KEY_AES256 key. A null result, or a
            // plaintext shorter than oriKeyLength, gives null rather than a short key.
            if (plainKeyRaw == null || oriKeyLength > plainKeyRaw.length) {
            	return null;
            }
            
            //处理原始共享密钥
            return BaseUtils.createByteBuffer(plainKeyRaw, 0, oriKeyLength);
			
		}
		
		return null;
	}
	
	/**
	 * The payload is the data tag, the reference's byte count as two big-endian bytes, then the
	 * bytes in the platform default charset; "AB12" gives the tag, 00 04, 41 42 31 32. The direct
	 * reply is not read here; the outcome is handled from postEvent.
	 */
	private void processGetTransactionStatus(ThirdPartyIntegrationRequestVO requestVo) {
		
		try {
			byte[] refNo = requestVo.getReferenceNo().getBytes();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(BaseConstants.BASE_COMMAND_FILE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG);
            baos.write(refNo.length >> 8 & 0xff);
            baos.write(refNo.length & 0xff);
            baos.write(refNo);
            
            BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_FILE).setData(baos.toByteArray());
            executeCmd(cmd);
		} catch (IOException e) {
			
		}
		
	}
	
	private void doStartPrinting() {
		// Each line is sent as its own command: 0x02, font size, font space, content bytes. A line
		// without a response raises PrintLineBufferError and ends the job unprinted.
		for (ThirdPartyPrintLineVO vo : getAllPrintLineVO()) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				baos.write(BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_PRINT_LINE_DATA_TAG);
				baos.write(vo.getFontSize() & 0xff);
				baos.write(vo.getFontSpace() & 0xff);
				// getBytes uses the platform default charset, so the bytes sent can outnumber the
				// characters counted in addPrintLine.
				baos.write(vo.getContent().getBytes());
				
				BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_RECEIPT).setData(baos.toByteArray());
				executeCmd(cmd);
				
				//报错处理
				if (cmd.getResponseData() == null) {
					raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
					return;
				}
			} catch (IOException e) {
				raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
				return;
			}
		}
		
        //全部传输完毕后，执行print
        BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_RECEIPT).setData(BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_START_PRINTING).setAsync(true);
        // Reached only after every line got a reply. Being async, executeCmd passes 0 as the
        // timeout. The printer's verdict arrives later as a printer event, which
        // handlePrintingFinish turns into the final status.
        executeCmd(cmd);
	}

	/**
	 * A nonzero errorCode becomes the status code in decimal, so 0x010a from a failure event gives
	 * "266". A zero code with no data gives the unknown-error status. Every path raises exactly
	 * one result.
	 */
	private void handleGetTransactionStatusResult(int errorCode, byte[] response) {
		ThirdPartyIntegrationResponseVO vo = null; 
		
		if (errorCode == 0) {
			if (response != null && response.length > 0){
				vo = new ThirdPartyIntegrationResponseVO();
				// 0x34, 2-byte total length, then tag / 2-byte length / value entries
				if(response[0] == BaseConstants.BASE_TRANSACTION_DATA_RESULT_DATA_TAG && response.length >= 3){
					// These formats rebuild a big-endian 16-bit length. For a byte, %02x prints it
					// as unsigned, so 01 2c gives "0100" = 256 plus "2c" = 44, a total of 300.
					int totalDataLength1 = Integer.parseInt(String.format("%02x00", response[1]), 16);
					int totalDataLength2 = Integer.parseInt(String.format("%02x", response[2]), 16);
					int totalTotalDataLength = totalDataLength1 + totalDataLength2;
					int i = 3;
					int tag, dataTagLength1, dataTagLength2, totalDataTagLength;
					// Each entry needs its tag and two length bytes inside the array. Trace 34 00
					// 05 33 00 02 AB CD: the total is 5; i = 3 reads tag 33; the length 2 sits at
					// bytes 4-5 and the value at bytes 6-7; then i becomes 8 and the loop stops.
					while (i < totalTotalDataLength + 3 && i + 2 < response.length) {
						tag = response[i];
						i++;
						dataTagLength1 = Integer.parseInt(String.format("%02x00", response[i]), 16);
						i++;
						dataTagLength2 = Integer.parseInt(String.format("%02x", response[i]), 16);
						totalDataTagLength = dataTagLength1 + dataTagLength2;
						
						// A value that runs past the reply ends parsing, and entries already read
						// stay in vo.
						if (i + 1 + totalDataTagLength > response.length) {
							break;
						}
						
						switch (tag) {
						case BaseConstants.BASE_TRANSACTION_UNIQUE_ID_DATA_TAG:
							// A later unique-ID entry overwrites an earlier one. Other tags are
							// stepped over by their length.
							byte[] transUniqueIdBytes = BaseUtils.createByteBuffer(response, i + 1, i + 1 + totalDataTagLength);
							
							String transactionUniqueId = BaseUtils.byte2hex(transUniqueIdBytes, false);
							vo.setTransactionUniqueID(transactionUniqueId);
							vo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_FOUND);
							break;
						default:
							break;
						}
						i += totalDataTagLength + 1;
					}
				}
				
				// Status "100" is set only when a tag 0x33 entry was found; otherwise "9999" is
				// used, also for a reply that is no 0x34 result.
				if (vo.getStatusCode() == null || vo.getStatusCode().length() <= 0) {
					vo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR);
				}
			} else {
				vo = new ThirdPartyIntegrationResponseVO();
				vo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR);
			}
		} else {
			vo = new ThirdPartyIntegrationResponseVO();
			vo.setStatusCode(Integer.toString(errorCode));
			
		}
		raiseReaderGotTransactionResult(vo);
	}
	
	/**
	 * Only the first byte of the status payload is read; an unmatched byte or a missing payload
	 * reports an unknown error. The workflow returns to Ready after each outcome.
	 */
	private void handlePrintingFinish(byte[] dataResponseBuffer) {
		if(dataResponseBuffer!= null && dataResponseBuffer.length > 0){
			ThirdPartyPrintingStatus status;
			switch (dataResponseBuffer[0]) {
			case BaseConstants.BASE_PRINTING_STATUS_SUCCESS:
				status = ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful;
				break;
			case BaseConstants.BASE_PRINTING_STATUS_OUT_OF_PAPER:
				status = ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOutOfPaper;
				break;
			case BaseConstants.BASE_PRINTING_STATUS_PRINTER_OVERHEAT:
				status = ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOverheating;
				break;
			case BaseConstants.BASE_PRINTING_STATUS_PRINT_UNFINISHED:
				status = ThirdPartyPrintingStatus.ThirdPartyPrintingUnfinished;
				break;
			default:
				status = ThirdPartyPrintingStatus.ThirdPartyPrintingUnknownError;
				break;
			}

			raisePrinterFinishedPrinting(status);
		}else {
			raisePrinterFinishedPrinting(ThirdPartyPrintingStatus.ThirdPartyPrintingUnknownError);
		}
        setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState.ReaderWorkFlowStateReady);

	}
	
	/**
	 * synchronized keeps one command at a time on the link, since each one waits for its reply.
	 * Status 0xff marks a send or receive timeout, or a buffer with no usable reply frame.
	 */
	@Override
    protected synchronized void executeCmd(BluePadCommand command) {
        // 数据发送
    	byte[] buffer = null;
    	
    	if (command.isAsync()) {
    		buffer = BluetoothAdapterHandler.getInstance().send(command.compile(), 0);
    	} else {
    		buffer = BluetoothAdapterHandler.getInstance().send(command.compile(), command.getTimeout());
    	}
        if (buffer == null) {
        // 发送超时或者接收超时
            command.setStatus((byte)0xff);
            return;
        }

        // 数据接收处理
        int length = 0;
		int totalLength = buffer.length;
		boolean result = false;
		boolean process = false;
        // 查询返回数据是否正确
		int offset = 0;
		boolean enc = false;
		// A frame whose byte 2 is nonzero is not a reply. The scan moves 6 bytes on and continues
		// only if 0x3e is found there.
		while (offset < totalLength && buffer[offset] == 0x3e) {
			if (totalLength < offset + 7) {
				break;
			}

			if (buffer[offset + 2] != 0x00) {
				offset += 6;
				continue;
			}

			// A nonzero byte 1 means the payload is encrypted and is decrypted by SecurityHandler
			// before being stored.
			enc = !(buffer[offset + 1] == 0x00);
			length = ((buffer[offset + 4] & 0xff) << 8) | (buffer[offset + 5] & 0xff);

			result = (totalLength >= (offset + 6 + length + 1));
			// crc
			if (result) {
				int crc = 0x00;
				int i = 0x00;
				// The checksum is the XOR of the 6 header bytes and the payload. For header 3e 00
				// 00 00 00 01 with payload 05, the XOR is 0x3b, which must be the next byte.
				for (i = 0x00; i < 6 + length; i ++) {
					crc ^= (buffer[offset + i] & 0xff);
				}
				// The status from byte 3 is stored even when the checksum fails, but payload is
				// kept only when the checksum matches.
				result = ((buffer[offset + i] & 0xff) == (crc & 0xff));
				// 状态码
				command.setStatus(buffer[offset + 3]);
				
				// 错误信息
				if (command.getResponseError() != null) {
					if (BaseLogger.checkLogEnabled()) {
						BaseLogger.i("Err", String.format("An error occured : %s [%d]",
								command.getResponseError().getMessage(),
								command.getResponseError().getErrorCode()));
					}
				}

				if (result && length > 0) {
					// 返回数据检测是否加密
					if (enc) {
						byte[] ciphered = new byte[length];
						System.arraycopy(buffer, offset + 6, ciphered, 0, length);
						byte[] deciphered = SecurityHandler.processSecurityResponseForReader(ciphered);
						BaseLogger.d(TAG, "Decrypted Data >>> " + BaseUtils.arrayToHexString(deciphered));
						command.setResponseData(deciphered);
					} else {
						byte[] rsp = new byte[length];
						System.arraycopy(buffer, offset + 6, rsp, 0, length);
						command.setResponseData(rsp);
					}
				}
			}

			// Only the first reply frame is processed. When none is found, the status becomes
			// 0xff.
			process = true;
			break;
        }
		// 数据出错了
        if (!process) {
            command.setStatus((byte)0xff);
        }
    }
	
	/**
     * BT底层实现：收到蓝牙底层数据
     */
    @Override
    public boolean didReceivedBTData(byte[] buffer,boolean async) {
        // Only one frame, at the start of the buffer, is checked. A reply frame (byte 2 zero)
        // returns whether its checksum matched. Event frames return false; only those with byte 2
        // at 0x40 or above reach postEvent, with byte 3 as the sub-code. Buffers under 7 bytes or
        // not starting with 0x3e return false.
        boolean result = false;
        if (buffer != null && buffer.length >= 7) {
            int offset = 0;
            int totalLength = buffer.length;
            // 查询返回数据是否正确
            int length = 0;
            if (buffer[offset] == 0x3e) {
                if (totalLength >= offset + 7) {
                    length = ((buffer[offset + 4] & 0xff) << 8) | (buffer[offset + 5] & 0xff);
                    result = (totalLength >= (6 + length + 1));
                    // crc
                    if (result) {
                        int crc = 0x00;
                        int i = 0x00;
                        for (i = 0x00; i < 6 + length; i ++) {
                            crc ^= (buffer[offset + i] & 0xff);
                        }
                        result = ((buffer[offset + i] & 0xff) == (crc & 0xff));
						BaseLogger.i("BP5000", "app receive result = " + (result ? "YES" : "NO") + ", buffer[offset + i] = " + (buffer[offset + i] & 0xff) + ", crc = " + (crc));
                        if (result && (buffer[offset + 2] & 0xff) > 0) {
                            if ((buffer[offset + 2] & 0xff) >= 0x40) {
                            	BaseLogger.i("BP5000", "Raise event!!");
                                // 事件
                                byte eventCode = buffer[offset + 2];
                                boolean enc = !(buffer[offset + 1] == 0x00);
                                byte[] eventData = null;
                                if (length > 0) {
                                // 返回数据检测是否加密
                                    if (enc) {
                                        byte[] ciphered = new byte[length];
                                        System.arraycopy(buffer, offset + 6, ciphered, 0, length);
                                        eventData = SecurityHandler.processSecurityResponseForReader(ciphered);
                                        BaseLogger.i("BP5000", "Decrypted Data >>> " + BaseUtils.arrayToHexString(eventData));
                                    } else {
                                        eventData = new byte[length];
                                        System.arraycopy(buffer, offset + 6, eventData, 0, length);
                                    }
                                }
                                postEvent(eventCode & 0xff, buffer[offset + 3], eventData);   
                                
                                
                                
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Three event codes are handled here, each on its own thread so the receive path is not held
	 * up. Any other code goes to the base class with its data but without eventCode2.
	 */
	protected void postEvent(int eventCode1, int eventCode2, byte[] data) {
        boolean hasProcessed = false;
		switch (eventCode1) {
		case BaseConstants.BASE_EVENT_NON_PAYMENT_FAILED:
			hasProcessed = true;
			int errorCodeLength1 = 0;
			int errorCodeLength2 = 0;
			if (data != null && data.length >= 2) {
				// The failure payload starts with a big-endian error code, so 00 0a gives 10. Data
				// shorter than 2 bytes leaves the code at 0, which a status query then reports as
				// an unknown error.
				errorCodeLength1 = Integer.parseInt(String.format("%02x00", data[0]), 16);
				errorCodeLength2 = Integer.parseInt(String.format("%02x", data[1]), 16);
			}
			final int errorCode = errorCodeLength1 + errorCodeLength2;
			
			BaseLogger.i("BP5000", "CORE_EVENT_NON_PAYMENT_FAILED triggered");
			BaseLogger.i("BP5000", "CORE_EVENT_NON_PAYMENT_FAILED errorCode >> " + errorCode);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Sub-codes other than the print-line and status-query failures are ignored.
					if (eventCode2 == BaseConstants.BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_ADD_PRINTLINE_FAILED_TAG) {
						// 打印回调
						raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
					} else if (eventCode2 == BaseConstants.BASE_FAILED_COMMAND_THIRD_PARTY_GET_TRANSACTION_STATUS_TAG){
						handleGetTransactionStatusResult(errorCode, null);
					}
				}
			}).start();
			
			break;
		// transaction status query result
		case BaseConstants.BASE_EVENT_FILE:
			hasProcessed = true;
			final byte type = (byte)(eventCode2 & 0xff);
			byte[] respData = null;
			if (data != null && data.length > 0) {
				respData = BaseUtils.createByteBuffer(data, 0, data.length);
			}
			// An empty payload becomes null, so handleGetTransactionStatusResult reports an
			// unknown error instead of parsing nothing.
			if (respData == null || respData.length <= 0) {
				respData = null;
			}
			final byte[] d = respData;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Only the transaction-data reply sub-type is handled; other file events are
					// dropped.
					if (type == BaseConstants.BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG) {
						handleGetTransactionStatusResult(0, d);
					} 
				}
			}).start();
			break;
		// printing finished
		case BaseConstants.BASE_EVENT_PRINTER:
			hasProcessed = true;
			final byte type2 = (byte)(eventCode2 & 0xff);
			byte[] respData2 = null;
			if (data != null && data.length > 0) {
				respData2 = BaseUtils.createByteBuffer(data, 0, data.length);
			}
			if (respData2 == null || respData2.length <= 0) {
				respData2 = null;
			}
			final byte[] d2 = respData2;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Only the receipt-done sub-type ends a print job; other printer events are
					// dropped.
					if (type2 == BaseConstants.BASE_THIRD_PARTY_PRINT_RECEIPT_DONE_WITH_STATUS_CODE_DATA_TAG) {
						handlePrintingFinish(d2);
					}
				}
			}).start();
			break;
		default:
			break;
		}
        if (!hasProcessed) {
            super.postEvent(eventCode1, data);
        }
    }
}
