/*
 * Frames, sends and receives SA packets over an IDevice, recording each outcome in the shared
 * error field. A frame is a start byte (STX or SOH), a two-byte body length (low byte first), the
 * body and a two-byte CRC from CrcHelper.GetCrc16Msb over everything before it. The body holds
 * fields of one id byte, a two-byte length (low first) and data. sendSA retries when the peer
 * sends NAK, receiveSA joins SOH parts and acknowledges each one, and sendEOT closes an exchange.
 * open subscribes to device notifications, and a notification cancels every loop and closes the
 * device.
 */
package ru.galtatra.protocol.sa;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.DeviceNotification;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.connector.core.CustomCommand;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.util.CrcHelper;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * SADecoder - декодер протокола SA.
 * 
 * Содержит всё для обмена данными в формате SA по разным каналам связи
 */
public class SADecoder  implements INotification {

	/**
	 * SOH – начало сообщения, состоящего из нескольких посылок.
	 */
	public static final byte SOH = 0x01;

	/**
	 * STX – начало сообщения из одной посылки.
	 */
	public static final byte STX = 0x02;

	/**
	 * ETX - конец текста.
	 */
	public static final byte ETX = 0x03;

	/**
	 * EOT - Конец передачи.
	 */
	public static final byte EOT = 0x04;

	/**
	 * По этой посылке подчиненное устройство запрашивает данные у главной ЭВМ.
	 */
	public static final byte ENQ = 0x05;

	/**
	 * Подтверждение корректного приема. Посылается в ответ
	 * на полученное сообщение.
	 */
	public static final byte ACK = 0x06;

	public static final byte DLE = 0x10;

	/**
	 * NAK – отрицательное подтверждение. Посылается, если сообщение
	 * принято некорректно (например обнаружилась ошибка контрольной
	 * суммы)
	 */
	public static final byte NAK = 0x15;
	
	public static final String SAVersion = "2";
	


	private static Log logger = Log.getInstance();

	private final byte[] ack = { ACK };
	private final byte[] eot = { EOT };

	/**
	 * Operation ids from SAOperation, compared with the SAF_OPER_ID field in isWaitPacket and
	 * isCashierRequest.
	 */
	private static final Integer WAIT_PACKET = SAOperation.SAO_WAIT.getValue();
	private static final Integer CASHIER_REQUEST = SAOperation.SAO_FORCED_REQUEST.getValue();

	/**
	 * Offsets of the length bytes in a frame: byte 0 is the start byte, then the body length low
	 * and high.
	 */
	private static final int LL = 1; // Len L
	private static final int LH = 2; // Len H
	private static final int HEAD_SIZE = 3; // Head Size
	private static final int LEN_SIZE = 2;  //Len Size
	private static final int CRC_SIZE = 2;  //CRC Size
	/**
	 * sendSA writes one packet at most this many times while the peer keeps answering NAK.
	 */
	private static final int NAK_COUNT = 3; // Максимальное число NAK или повторных передач
	/**
	 * Used by sendEOT in place of a single ACK when parameters.isTripleACK() is set.
	 */
	private static final int ACK_COUNT = 3; // Число подтверждений, отправляемых перед EOT

	// Поля
	private DecodeStates error = DecodeStates.OK;
	private IDevice device;
	private DeviceParameters parameters;
	private String errorDescription;
	private CustomCommand customCommand;
	public String name;
	/**
	 * Only ever set to true, by cancel or notification, and never reset here; once set, the
	 * receive and send loops stop and executeCustomCommand no longer runs commands.
	 */
	private AtomicBoolean isCancel = new AtomicBoolean(false);
	/**
	 * Starts true; while true, sendACK writes nothing and returns DATA_ERROR. receiveSA clears it
	 * on the first single-packet message whose operation id is "63".
	 */
	private boolean waitCustomCommand = true;
	private DeviceNotification deviceNotification;
	
	long sysTime = 0;

	// Конструкторы
	public SADecoder(IDevice device, DeviceParameters parameters, String name) {
		// Both null checks feed one message, so two nulls give a message naming both.
		if(device == null || parameters == null)
			throw new NullPointerException((device == null ? "Device is null" : "") + (parameters == null ? "Parameters is null" : ""));

		this.device = device;
		this.parameters = parameters;
		// Subscription to this notification source happens in open and is dropped in close.
		this.deviceNotification = new DeviceNotification();
				
		if (name != null) {
			logger.d("SADecoder " + name);
			this.name = name;
		}
	}

	/**
	 * Отменить все операции над устройством
	 */
	public void cancel() {
		isCancel.set(true);
	}

	/**
	 * Always unsubscribes, but closes the device only for IP connections; for other connections it
	 * returns true and the device stays open.
	 */
	public boolean close() {
		deviceNotification.unsubscribe();
		if(parameters.getConnection() == DeviceParameters.Connection.IP && device.isInit())
			return device.close();
		return true;
	}

	/**
	 * Выполнить пользовательскую команду
	 * 
	 * @param saParam команда
	 * @return OK если команда выполнена
	 */
	public DecodeStates executeCustomCommand(SAParam saParam) {
		// Needs a registered customCommand and a non-empty SAF_CMD_MODE2. Modes 16, 17, 18 and 50
		// (the same set as isCustomCommandExecute) run the command and send its result with
		// sendSA. Any other mode returns OK and sends nothing.
		if(customCommand != null && saParam != null && !saParam.isEmpty(SAParam.ID.SAF_CMD_MODE2)) {
			String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
			if(!isCancelled()) {
				switch(cmdMode) {
				case "16":
				case "17":
				case "18":
				case "50":
					error = sendSA(customCommand.execute(saParam));
					break;
				default:
					error = DecodeStates.OK;
				}
			} else
				error = getErrorIfCancel();
		} else
			error = DecodeStates.FIELD_ERROR;
		return error;
	}
	
	private DecodeStates getErrorIfCancel() {
		// The starting value is always replaced: CANCEL while the device is still initialised and
		// open, otherwise DEVICE_ERROR.
		DecodeStates err = error;
		if(device.isInit() && device.isOpen())
			err = DecodeStates.CANCEL;
		else 
			err = DecodeStates.DEVICE_ERROR;
		return err;
	}	

	public IDevice.ErrorNetwork getDeviceError() {
		return device.getError();
	}

	public String getDeviceErrorDescription() {
		return device.getErrorDescription();
	}

	public String getDeviceName() {
		return device.getName();
	}

	public DecodeStates getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public boolean init() {
		return device.init(parameters);
	}

	public boolean isCancelled() {
		return isCancel.get();
	}

	public boolean isCashierRequest(SAParam saParam) {
		return saParam != null && isCommand(saParam) && CASHIER_REQUEST == saParam.getInteger(SAParam.ID.SAF_OPER_ID);
	}


	public boolean isCommand(SAParam saParam) {
		return saParam != null && !saParam.isEmpty(SAParam.ID.SAF_OPER_ID);
	}

	public boolean isCustomCommand(SAParam saParam) {
		// A custom command is one whose operation id reads as the string "63".
		return saParam != null && isCommand(saParam) && "63".equals(saParam.getString(SAParam.ID.SAF_OPER_ID));
	}

	public boolean isCustomCommandExecute(SAParam saParam) {
		if(saParam != null) {
			String cmdMode = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
			if(cmdMode == null || cmdMode.isEmpty())
				return false;
			return cmdMode.equals("16") || cmdMode.equals("17") || cmdMode.equals("18") || cmdMode.equals("50");
		} else
			return false;
	}

	public boolean isWaitPacket(SAParam saParam) {
		return saParam != null && isCommand(saParam) && WAIT_PACKET == saParam.getInteger(SAParam.ID.SAF_OPER_ID);
	}

	/**
		Формирует пакет передачи SA

		@return сформированный пакет или null при ошибке
	 */
	public byte[] makePacket(SAParam saParam) {
		// The array is sized from saParam.getSize(), so that value must equal the encoded body
		// length. For example, one field with 4 data bytes gives a body of 3 + 4 = 7 and a frame
		// of 1 + 2 + 7 + 2 = 12 bytes.
		if(saParam != null && !saParam.isEmpty()) {
			int saLength = saParam.getSize();
			byte[] data = new byte[saLength + HEAD_SIZE + CRC_SIZE];
			int offset = 0;
			data[offset++] = STX;
			// Body length goes low byte first: 300 is written as 0x2C, 0x01.
			data[LL] = (byte)(saLength & 0xff);
			data[LH] = (byte)(saLength >> 8 & 0xff);
			offset += LEN_SIZE;
			// Fields are written in SAParam.ID declaration order, and ids with no bytes are
			// skipped.
			for(SAParam.ID id : SAParam.ID.values()) {
				byte[] b = saParam.getBytes(id);
				if(b != null) {
					int len = b.length;
					// An empty or over-long field stops the whole packet with DATA_LEN_ERROR and a
					// null result.
					if(len > 0 && len <= 0xFFFF) {
						data[offset++] = (byte)(id.getValue() & 0xff);
						data[offset++] = (byte)(len & 0xff);
						data[offset++] = (byte)(len >> 8 & 0xff);
						System.arraycopy(b, 0, data, offset, len);
						offset += len;
					} else {
						error = DecodeStates.DATA_LEN_ERROR;
						return null;
					}
				}
			}
			// CRC covers the start byte, the length and the body, which are the first offset
			// bytes. Its two bytes are appended in the order returned.
			byte[] calcCRC = CrcHelper.GetCrc16Msb(data, 0, offset);
			data[offset++] = calcCRC[0];
			data[offset++] = calcCRC[1];
			return data;
		}
		else {
			error =  DecodeStates.DATA_ERROR;
			return null;
		}
	}


	public boolean open() {
		boolean result = device.open();
		if(result) {
			deviceNotification.subscribe(this);
			error = DecodeStates.OK;
		} else
			error = DecodeStates.DEVICE_ERROR;
		return result;
	}

	/**
	 * Принимает пакет передачи SA в saParam
	 * @return OK при успешном приёме или код ошибки
	 */

	public DecodeStates receiveSA(SAParam saParam) {
		if(saParam != null) {
			byte[] saPacket = null;
			byte[] cache = null;
			byte[] head = { 0 };
			byte[] length = { 0, 0 };
			// getWaitPacket is in seconds, so it is converted to milliseconds for the deadline.
			int timeout = parameters.getWaitPacket().intValue() * 1000;
			long to = System.currentTimeMillis() + timeout;
			// Reads one byte at a time until a start byte arrives. Bytes other than STX, SOH and
			// EOT are dropped.
			while(to > System.currentTimeMillis() && !isCancelled()) {

				// Читаем первый байт
				if(device.read(head) == head.length) {
					if(head[0] == STX || head[0] == SOH) {
						if(device.read(length) == length.length) {

							int bodySize = Utils.binToInt(length, 0, LEN_SIZE);
							// Frames longer than 0xFFFF bytes in total are refused before any
							// buffer is allocated.
							if(bodySize + HEAD_SIZE + CRC_SIZE > 0xFFFF) {
								error = DecodeStates.DATA_LEN_ERROR;
								return error;
							} else {
								saPacket = new byte[bodySize + HEAD_SIZE + CRC_SIZE];
								int offset = 0;
								saPacket[offset++] = head[0];
								saPacket[offset++] = length[0];
								saPacket[offset++] = length[1];

								// Gathers the rest of the frame across partial reads. The buffer
								// is sized to the bytes still missing, so a read cannot run past
								// the frame. A read of 0 just loops again.
								do {
									byte[] buffer = new byte[saPacket.length - offset];
									int readLen = device.read(buffer);
									if(readLen > 0) {
										System.arraycopy(buffer, 0, saPacket, offset, readLen);
										offset += readLen;
										// Принято достаточное кол-во байт
										if(offset == saPacket.length) {

											// Контрольная сумма
											byte[] packetCRC = Arrays.copyOfRange(saPacket, saPacket.length - CRC_SIZE, saPacket.length);
											// Checks the first HEAD_SIZE + bodySize bytes against
											// the trailing two CRC bytes.
											byte[] calcCRC = CrcHelper.GetCrc16Msb(saPacket, 0, HEAD_SIZE + bodySize);
											if(calcCRC != null && Arrays.equals(calcCRC, packetCRC)) {
												error = DecodeStates.OK;
												try {
													if(head[0] == STX) {
														// Одна посылка
														saParam.init(saPacket, HEAD_SIZE, bodySize);
														error = DecodeStates.OK;

														// Clears the flag, which lets sendACK write.
														if(waitCustomCommand && isCustomCommand(saParam))
															setWaitCustomCommand(false);

														return error;
													} else if(head[0] == SOH) {
														// Несколько посылок

														byte[] headerLen = Arrays.copyOfRange(saPacket, HEAD_SIZE, HEAD_SIZE + LEN_SIZE);
														int headerLength = Utils.binToInt(headerLen, 0, LEN_SIZE);

														SAParam header = new SAParam();
														header.init(saPacket, HEAD_SIZE + LEN_SIZE, headerLength);

														// The header field SAF_TRX_ADD_AMOUNT must read as 1
														// or 2. Non-numeric text throws
														// NumberFormatException, which the catch below turns
														// into PACKET_ERROR.
														String versionNum = header.getString(SAParam.ID.SAF_TRX_ADD_AMOUNT);
														if(versionNum == null || versionNum.isEmpty() ||
																((Integer.parseInt(versionNum) != 1) && 
																 (Integer.parseInt(versionNum) != 2)) ) {
															error = DecodeStates.PACKET_ERROR;
															return error;

														}

														if(error == DecodeStates.OK) {
															String packetNum = header.getString(SAParam.ID.SAF_02_NOT_USED);
															if(packetNum != null && !packetNum.isEmpty()) {
																// Data part size is the frame minus the start byte,
																// length, CRC, header-length bytes and header. With
																// bodySize 50 and headerLength 10, the frame is 55
																// bytes and dataSize = 55 - 3 - 2 - 10 - 2 = 38.
																int dataSize = saPacket.length - HEAD_SIZE - CRC_SIZE - headerLength - LEN_SIZE;
																// Data parts are appended to cache in arrival order
																// across the parts of one call.
																if(cache == null) {
																	cache = new byte[dataSize];
																	System.arraycopy(saPacket, HEAD_SIZE + LEN_SIZE + headerLength, cache, 0, dataSize);
																} else {
																	byte[] tmp = new byte[cache.length + dataSize];
																	System.arraycopy(cache, 0, tmp, 0, cache.length);
																	System.arraycopy(saPacket, HEAD_SIZE + LEN_SIZE + headerLength, tmp, cache.length, dataSize);
																	cache = tmp;
																}

																// Packet number 0 marks the last part, and saParam
																// is built from all the data joined together. Any
																// other number acknowledges the part, restarts the
																// deadline and breaks back to waiting for the next
																// start byte.
																if(Integer.parseInt(packetNum) == 0) {
																	// Получили в общем признак конца передачи данных
																	saParam.init(cache, 0, cache.length);
																	error = DecodeStates.OK;
																	return error;
																} else {
																	// The result of sendACK is stored but does not end
																	// the loop.
																	error = sendACK();
																	// Перевзводим на новый таймаут
																	to = System.currentTimeMillis() + timeout;
																	break;
																}
															} else {
																error = DecodeStates.PACKET_ERROR;
																return error;
															}
														} else return error;
													}
												} catch(Exception e) {
													error = DecodeStates.PACKET_ERROR;
													errorDescription = e.getMessage();
													return error;
												}
											} else {
												error = DecodeStates.CRC_ERROR;
												return error;
											}

										}

									} else if(readLen < 0) {
										error = DecodeStates.DEVICE_ERROR;
										return error;
									}

								} while(to > System.currentTimeMillis() && !isCancelled());
							}
						} else {
							// When reading the length times out, scanning for a start byte starts
							// again and the start byte already read is lost. Any other device
							// error ends reception.
							if(device.getError() != IDevice.ErrorNetwork.TIMEOUT) {
								error = DecodeStates.DEVICE_ERROR;
								return error;
							}
						}
					} else if(head[0] == EOT) {
						error = DecodeStates.ERR_EOT;
						return error;
					}
				} else 
					if(device.getError() != IDevice.ErrorNetwork.TIMEOUT) {
						error = DecodeStates.DEVICE_ERROR;
						return error;
					}
			}
			// Таймаут
			if(to <= System.currentTimeMillis())
				error = DecodeStates.TIMEOUT; 
			else if(isCancelled())
				error = getErrorIfCancel();
		}
		return error;
	}

	/**
	Отправляет подтверждение на сервер
	Проверка на корректность не производится

	@return OK если отправлено успешно
	 */
	public DecodeStates sendACK() {
		if(waitCustomCommand) return DecodeStates.DATA_ERROR;
		if(device.write(ack) > 0)
			return DecodeStates.OK;
		else
			error = DecodeStates.ACK_ERROR;
		return error;
	}


	public boolean sendEOT(boolean ack) {
		
		// Nothing is sent if the device is not open or the peer has already sent EOT.
		if(!(device.isInit() && device.isOpen()) || error == DecodeStates.ERR_EOT)
			return false;
		
		logger.d("send EOT " + name);
		
		try {
			// ACKs go out only after a successful operation: three when isTripleACK is set,
			// otherwise one, 100 ms apart, stopping at the first failed ACK.
			if(error == DecodeStates.OK && ack) {
				int count = parameters.isTripleACK() ? ACK_COUNT : 1;
				int i = 0;
				while(i++ < count && sendACK() == DecodeStates.OK) {
					Thread.sleep(100);
				}
			}

			// The result of writing EOT is not checked, so true means only that the write was
			// attempted.
			device.write(eot);
			Thread.sleep(100);
			return true;

		} catch(InterruptedException e) {
			// An interrupted pause is reported as ACK_ERROR.
			error = DecodeStates.ACK_ERROR;
			return false;
		}
	}

	/**
	 * Writes the whole frame, then waits up to getWaitACK seconds for one reply byte. ACK returns
	 * OK, NAK sends again up to NAK_COUNT times in all, EOT stops with ERR_EOT, and any other byte
	 * returns ACK_ERROR at once. A short write gives DEVICE_ERROR with no retry. If makePacket
	 * fails, its error is returned.
	 */
	public DecodeStates sendSA(SAParam saParam) {
		if(saParam != null) {
			byte[] buffer = makePacket(saParam);
			if(buffer != null) {
				int i = 0;
				do {
					if(device.write(buffer) == buffer.length) {
						i++;
						error = DecodeStates.ACK_ERROR;
						byte[] buff = { 0 };
						int timeout = parameters.getWaitACK().intValue() * 1000;
						long to = System.currentTimeMillis() + timeout;
						do {
							if(device.read(buff) == buff.length) {
								if(buff[0] == ACK) {
									error = DecodeStates.OK;
									if(logger.isLoggable(Log.LogLevel.DEBUG))
										logger.d("Written" + saParam.toString());
									return error;
								} else if(buff[0] == NAK) {
									error = DecodeStates.NAK_ERROR;
								} else if(buff[0] == EOT) {
									error = DecodeStates.ERR_EOT;
								} else return error;
								break;
							}
						} while((device.getError() == IDevice.ErrorNetwork.OK || device.getError() == IDevice.ErrorNetwork.TIMEOUT) && to > System.currentTimeMillis() && !isCancelled());

						// A passed deadline overrides the reply result with TIMEOUT; otherwise
						// cancellation is checked.
						if(to <= System.currentTimeMillis())
							error = DecodeStates.TIMEOUT;
						else if(isCancelled())
							error = getErrorIfCancel();

					} else {
						error = DecodeStates.DEVICE_ERROR;
					}

				} while(i < NAK_COUNT && error == DecodeStates.NAK_ERROR);
			}
		}
		return error;
	}

	public void setCustomCommand(CustomCommand customCommand) {
		if(customCommand != null) {
			this.customCommand = customCommand;
			// getReconnectionDelay is in seconds and the command receives milliseconds. Without
			// parameters the delay is 0.
			int delay = (parameters != null) ? parameters.getReconnectionDelay().intValue() * 1000 : 0;
			customCommand.setReconnectionDelay(delay);
		}
	}

	public void setWaitCustomCommand(boolean waitCustomCommand) {
		if(waitCustomCommand != this.waitCustomCommand) {
			this.waitCustomCommand = waitCustomCommand;
		}
	}

	public DeviceParameters getParameters() {
		return parameters;
	}

	@Override
	public void notification() {
		// Cancelling here is permanent, because isCancel is never cleared. Every later receive or
		// send ends at once.
		cancel();
		if(device.isInit())
			device.close();
		
	}

	public IDevice getDevice() {
		return device;
	}
}
