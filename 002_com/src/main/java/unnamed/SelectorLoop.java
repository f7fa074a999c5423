/*
 * Runs a single-threaded NIO selector loop that relays traffic between local sessions and remote
 * socket channels. run() blocks in select on the service's selector. It then folds registration
 * events from eventQueue into per-channel interest ops and dispatches each ready key to
 * onConnectable, onReadable or onWritable. Server channels carry length-prefixed encrypted frames,
 * which are decrypted and split by session id into packets placed on sendQueue; other channels
 * carry the raw stream of their first session. closeSession and shutdownSession tear channels
 * down, and rebuildSelector swaps in a fresh selector after too many empty selects.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class SelectorLoop implements Runnable {
	/**
	 * Checked only at the top of each loop pass, so clearing it from another thread ends run()
	 * after the current select returns; volatile makes that write visible to the loop thread.
	 */
	public volatile boolean running = true;
	public static final String TAG = "";
	
	public final BlockingQueue sendQueue;
	public final Queue eventQueue;
	
	public LchaService service;
	
	/**
	 * One reusable plaintext buffer per thread. Each obtainBuffer call clears and returns the same
	 * buffer, so data decrypted for one frame must be consumed before the next frame is decrypted.
	 */
	public static ThreadLocal<ByteBuffer> threadBuffer = new ThreadLocal<>();
	
	/**
	 * Same as shutdownSession with shutRead true: the close counts as a node failure and leaves
	 * the channel marked closing.
	 */
	public static void closeSession(ChannelSession channel, BlockingQueue sendQueue) {
		shutdownSession(true, channel, sendQueue);
	}
	
	/**
	 * For a server channel with shutRead, the shared failure counter is incremented, and the node
	 * is marked unavailable once it reaches 3; onConnectable and onReadable reset it to 0 on
	 * success. The TCP sessions of a server channel are reset and removed, and UDP sessions are
	 * left alone. A non-server channel only checks the session at index 0. The channel is closed
	 * in every case.
	 */
	public static void shutdownSession(boolean shutRead, ChannelSession channel, BlockingQueue sendQueue) {
		if (channel.isServer) {
			
			AppLog.debug(TAG, Strings.decode("", ""));
			
			if (shutRead) {
				
				int count = AppHelper.nodeFailureCount.incrementAndGet();
				if (count >= 3) {
					NodeManager.getInstance().markUnavailable(channel.nodeId);
				}
			}
			
			// Overwrites closing with shutRead, so the frame-parsing paths that pass false leave
			// closing false.
			channel.closing = shutRead;
			
			if (channel.sessions != null && channel.sessions.size() != 0) {
				for (int i = 0; i < channel.sessions.size(); i++) {
					Session session = channel.sessions.get(i);
					if (session.tcp) {
						RequestDispatcher.resetAndRemove(sendQueue, session, BufferPool.obtain());
					}
				}
			}
		} else {
			
			if (channel.sessions != null && channel.sessions.size() > 0) {
				Session session = channel.sessions.get(0);
				if (session.tcp) {
					RequestDispatcher.resetAndRemove(sendQueue, session, BufferPool.obtain()); 
				} 
			}
		}
		channel.close(); 
	}
	
	/**
	 * Sends nothing when the channel is closing, not ready, has no socket or has shut down output.
	 * Otherwise it appends an encoded control frame to the write queue and asks for OP_WRITE. It
	 * also records the close state of a known session: type 3 gives CLOSED, 1 gives
	 * CLOSE_REQUESTED, 2 gives REFUSED, and other types leave it unchanged. An encoding failure
	 * drops the frame after printing the trace.
	 */
	public static void sendControl(ChannelSession channel, SelectionKey k, short sessionId, byte controlType) {
		if (!channel.closing && channel.ready) {
			if (channel.hasSocket() && ! channel.getSocket().isOutputShutdown()) {
				
				if (DebugFlags.logTcp || DebugFlags.logUdp) {
					AppLog.debug(TAG, channel.nodeId + Strings.decode("", "") + sessionId + Strings.decode("", "")+ controlType);
				}
				
				ControlFrame frame = new ControlFrame();
				frame.sessionId = sessionId;
				frame.type = controlType;
				frame.channelId = channel.getCipherKey();
				
				ByteBuffer buf = null;
				try {
					buf = frame.encode();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				// NO_SEQUENCE keeps onWritable from enqueuing a follow-up packet with a sequence
				// number once this frame is written.
				channel.queueWrite(buf, ChannelSession.NO_SEQUENCE, null);
				
				k.interestOps(k.interestOps() | SelectionKey.OP_WRITE);
				
				Session session = channel.getSession(sessionId);
				if (session != null) {
					if (controlType == 3) {
						session.closeState = Session.SessionState.CLOSED;
					} else if (controlType == 1) {
						session.closeState = Session.SessionState.CLOSE_REQUESTED;
					} else if (controlType == 2) {
						session.closeState = Session.SessionState.REFUSED;
					}
				}
				
				// k may be a different key from the channel's own key; OP_WRITE is set on the
				// channel's key as well, but only while that key is valid.
				SelectionKey channelKey = channel.selectionKey;
				if (channelKey != null && channelKey.isValid()) {
					channelKey.interestOps(channelKey.interestOps() | SelectionKey.OP_WRITE);
				}
			}
		}
	}
	
	public SelectorLoop(BlockingQueue sendQueue, Queue eventQueue, LchaService service) {
		this.sendQueue = sendQueue;
		this.eventQueue = eventQueue;
		this.service = service;
	}
	
	/**
	 * Allocates 67584 bytes on the first call in a thread. Later calls reset position to 0 and
	 * limit to capacity, discarding earlier contents.
	 */
	public final ByteBuffer obtainBuffer() {
		
		ByteBuffer buffer = threadBuffer.get();
		if (buffer == null) {
			buffer = ByteBuffer.allocate(67584);
			threadBuffer.set(buffer);
		} else {
			buffer.clear();
		}
		
		return buffer;
	}

	/**
	 * Looked up on every call rather than cached, because rebuildSelector installs a replacement
	 * selector through the service.
	 */
	public final Selector getSelector() {
		return service.getWriteSelector();
	}
	
	/**
	 * Counts consecutive selects that returned zero keys; run() resets it whenever a key is ready.
	 * On the 51st empty select in a row (count above 50) the selector is rebuilt.
	 */
	public int idleCount = 0;
	public int idleThreshold = 50;

	/**
	 * If finishConnect returns false, nothing changes and the key waits for another connect event.
	 * On success, a server channel resets the failure counter, every session moves to
	 * SYN_RECEIVED, TCP sessions get a flags-18 packet queued, and the key switches to READ|WRITE.
	 * Any exception closes the channel as a failure.
	 */
	public void onConnectable(SelectionKey sKey, Iterator i) {

		ChannelSession channel = (ChannelSession) sKey.attachment();

		AppLog.debug(Strings.decode("", ""), channel.nodeId
            + Strings.decode("",""));

		try {
			if (channel.finishConnect()) {
				
				if (channel.isServer) {

					// 连接成功后计数器置0
                    AppHelper.nodeFailureCount.set(0);
				}
				
				for (Session s : channel.sessions) {
					
					s.state = Session.SessionState.SYN_RECEIVED;
					if (DebugFlags.logTcp) {
						if (s.tcp) {
							AppLog.debug(TAG, s.key + Strings.decode("", "") 
								+ (int) s.sessionId + Strings.decode("",""));
						}
					}
					
					if (DebugFlags.logUdp) {
						if (!s.tcp) {
							AppLog.debug(TAG, s.key + Strings.decode("", "")
								+ (int) s.sessionId + Strings.decode("", ""));
						}
					}

					if (s.tcp) {
						RequestDispatcher.enqueue(sendQueue, s,
								(byte) 18,
								BufferPool.obtain(), 0);
					} 
				}

				channel.setLastActive(Clock.now());
				channel.selectionKey
						.interestOps(SelectionKey.OP_READ
								| SelectionKey.OP_WRITE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeSession(channel, sendQueue);
		}
	}

	/**
	 * A server channel reads into its persistent read buffer so partial frames carry over between
	 * reads. Other channels read into a pooled buffer after reserved header space, so the payload
	 * can be turned into a packet in place.
	 */
	public void onReadable(SelectionKey sKey) {
		
		ChannelSession channel = (ChannelSession) sKey.attachment();
		
		if (channel.closed) {
			return;
		}
		
		ByteBuffer buf = null;
		if (channel.isServer) {
			buf = channel.getReadBuffer();
		} else {
			buf = BufferPool.obtain();
			
			// 预留IP头(IPv6 40, IPv4 20)和TCP(20)/UDP(8)头的空间
			int ipHeaderLength = channel.sessions.get(0).request.ipv6 ? 40 : 20;
			int transportHeaderLength = channel.sessions.get(0).tcp ? 20 : 8;
			int headerSpace = ipHeaderLength + transportHeaderLength;
			buf.position(headerSpace);
		}
		
		SocketChannel socketChannel = channel.socketChannel;
		
		int readLen = 0;
		
		try {
			readLen = socketChannel.read(buf);
			
			channel.setLastActive(Clock.now());
			
			if (DebugFlags.logTcp) {
				AppLog.debug(TAG, Strings.decode("", "") + readLen);
			}
			
			if (readLen > 0) {
				if (channel.isServer) {
					
					// 收到数据, 计数器置0
                    AppHelper.nodeFailureCount.set(0);
				}
			}
		} catch (Throwable e) {
			// A read failure cancels the key. A server channel is closed as a failure; otherwise
			// the session at index 0 is reset and removed with this buffer.
			sKey.cancel();
			e.printStackTrace();
			if (channel.isServer) {
				closeSession(channel, sendQueue);
			} else {
				RequestDispatcher.resetAndRemove(sendQueue, channel.sessions.get(0), buf);
			}
			return;
		}
		
		
		// -1 means the peer closed its side. For a non-server session, ESTABLISHED becomes
		// CLOSE_WAIT with flags 1 queued, and FIN_WAIT becomes CLOSED with flags 17 queued. In any
		// other state the read is dropped.
		if (readLen == -1) {
			sKey.cancel();
			
			if (!channel.isServer) {
				
				Session s = channel.sessions.get(0);
				s.pending = false;
				if (s.state == Session.SessionState.ESTABLISHED) {
					if (DebugFlags.logTcp) {
						AppLog.debug(TAG, s.key + Strings.decode("", "") 
							+ (int) s.sessionId + Strings.decode("", ""));
					}
					s.state = Session.SessionState.CLOSE_WAIT;
				} else if (s.state == Session.SessionState.FIN_WAIT) {
					if (DebugFlags.logTcp) {
						AppLog.debug(TAG, s.key + Strings.decode("", "") 
							+ (int) s.sessionId + Strings.decode("", ""));
					}
					s.state = Session.SessionState.CLOSED;
				} else {
					
					// No enqueue takes the buffer on this path, so it goes back to the pool here.
					BufferPool.recycle(buf);
					return;
				} 
				int tcpFlags = 1;
				
				if (s.state == Session.SessionState.CLOSED) {
					tcpFlags = 17;
				}

				RequestDispatcher.enqueue(sendQueue, s, (byte)tcpFlags, buf, 0);

			} else {

				if (DebugFlags.logTcp) {
					AppLog.debug(TAG, Strings.decode("", ""));
				}
				channel.closing = true;
				
				closeSession(channel, sendQueue);

			}
			
		} else {
			if (channel.isServer) {
				
				byte cmdType;
				
				// The read buffer holds leftover bytes compacted to its start by the previous pass
				// plus the new read; flip exposes all of them for parsing.
				buf.flip();
				
				// Each frame is a 4-byte length in big-endian order, which is ByteBuffer's
				// default, followed by that many encrypted bytes. mark lets reset rewind to the
				// length. Example: 100 bytes present with length 120 leaves 96 < 120, so the
				// length is rewound and the 100 bytes are kept for the next read.
				while (buf.remaining() >= 4) {
					buf.mark();
					
					int packetLen = buf.getInt();
					int remaining = buf.remaining();
					
					
					// An oversized length discards the buffer and shuts the channel down with
					// shutRead false, so no node failure is counted.
					if (packetLen > 70000) {
						/**
						 * 包长度超过70000, 抛弃整个buffer
						 */
						buf.clear();
						shutdownSession(false, channel, sendQueue);
						return;
					}

					
					// 协议包没有收全, 等待下次接收
					if (remaining < packetLen) {
						buf.reset();
						break;
					} else if (packetLen < 0) {
						AppLog.debug(TAG, Strings.decode("", ""));
						
						buf.reset();
						shutdownSession(false, channel, sendQueue);
						return;
					}
					
					int limit = buf.limit();
					
					// Narrowing the limit stops decrypt from reading into the next frame. Parsing
					// then continues from buf's position once the limit is restored below.
					buf.limit(buf.position() + packetLen);
					ByteBuffer plain = obtainBuffer();
					
					try {
						PacketCipher.getInstance().decrypt(buf, plain, channel.getCipherKey());
					} catch (Exception e) {
						
						AppLog.error(e);
						
						/**
						 * 解密失败, buffer中的数据不可用, 抛弃该buffer并关闭channel
						 */
						buf.clear();
						// break leaves the frame loop and falls through to the compact-or-release
						// step below.
						shutdownSession(false, channel, sendQueue);
						break;
					}
					
					buf.limit(limit);
					
					// The decrypted payload starts with a 2-byte session id and a 1-byte command.
					// Command 2 carries data, command 3 carries a status byte, and any other
					// command is ignored.
					short sessionId = plain.getShort();
					cmdType = plain.get();
					
					Session s;

					// 找不到session对象
					if ((s = channel.getSession(sessionId)) == null) {
						
						// Data for an unknown session is answered with control type 2. Other
						// commands for unknown sessions are skipped.
						if (cmdType == 2) {
							sendControl(channel, sKey, sessionId, (byte) 2);
						}
						
						continue;
					}
					
					if (cmdType == 2) {
                        // The same header reservation as for non-server reads, so each segment
                        // leaves room for its packet header.
                        int headerSpace = (s.request.ipv6 ? 40 : 20) + (s.tcp ? 20 : 8);
                        
						int dataBytes = plain.remaining();
						int plainLimit = plain.limit();
						
						if ((DebugFlags.logTcp && s.tcp) || (DebugFlags.logUdp && !s.tcp)) {
							AppLog.debug(TAG, s.key + Strings.decode("", "") + sessionId
								+ Strings.decode("", "") 
								+ plain.remaining() 
								+ Strings.decode("", "") + !s.tcp);
						}
						
						// 按1400字节分片
						if (dataBytes > 1400) {
							
							int segmentSize = 1400;
							// Example: 3000 bytes yields segmentEnd 1400, 2800 and 4200, with
							// lengths 1400, 1400 and 3000 % 1400 = 200. The loop stops at 5600,
							// which is not below 4400. For exactly 2800 bytes it stops after two
							// full segments, so no zero-length segment is produced.
							for (int segmentEnd = segmentSize; segmentEnd < dataBytes + segmentSize; segmentEnd += segmentSize) {
								
								int segmentLength = segmentEnd > dataBytes ? dataBytes % segmentSize : segmentSize;
								
								ByteBuffer segment = BufferPool.obtain();
								
								segment.position(headerSpace);
								int plainEnd = segmentLength + plain.position();
								// The temporary limit makes put copy exactly segmentLength bytes;
								// restoring plainLimit exposes the rest for the next segment.
								plain.limit(plainEnd);
								segment.put(plain);
								plain.position(plainEnd);
								plain.limit(plainLimit);
								
								if (s.tcp) {
									RequestDispatcher.enqueue(sendQueue, s,
											(byte) 24, segment,
											segmentLength);
								} else {
									RequestDispatcher.enqueueUdp(sendQueue, s, segment,
											segmentLength);
								}
								
							}
						} else {
							ByteBuffer segment = BufferPool.obtain();
							
							segment.position(headerSpace);
							segment.put(plain);
							
							
							if (s.tcp) {
								RequestDispatcher.enqueue(sendQueue, s,
									(byte) 24, segment,
										dataBytes);
							} else {
								RequestDispatcher.enqueueUdp(sendQueue, s, segment,
										dataBytes);
							}
						}
						
						// 端口53的UDP会话收到应答后释放
						if (!s.tcp && s.remotePort == 53) {

							// The session is reset and dropped from its channel right after the
							// reply is queued, so later frames for this id take the
							// unknown-session path.
							Session.reset(s);

							s.channel.removeSession(s);

						}
						
					} else if (cmdType == 3) {
						
						
						// 解析状态位
						byte type = plain.get();
						
						if ((DebugFlags.logTcp && s.tcp) || (DebugFlags.logUdp && !s.tcp)) {
							AppLog.debug(TAG, s.key + Strings.decode("", "") + sessionId + Strings.decode("", "") 
								+ !s.tcp + Strings.decode("", "") 
								+ s.state + Strings.decode("", "") 
								+ type);
						}
						
						s.pending = false;

						if (type == (byte)1) {

							if (s.closeState == null
									|| s.closeState == Session.SessionState.CLOSE_REQUESTED) {

								if (s.tcp) {
									s.closeState = Session.SessionState.FIN_WAIT;

									if (s.state == Session.SessionState.ESTABLISHED) {
										if (DebugFlags.logTcp) {
											AppLog.debug(TAG, s.key + Strings.decode("", "")
												+ (int) s.sessionId + Strings.decode("", ""));
										}
										// Moving to CLOSE_WAIT and queuing flags 1 happens only
										// from ESTABLISHED; in other states only closeState
										// changes.
										s.state = Session.SessionState.CLOSE_WAIT;
										RequestDispatcher.enqueue(
												sendQueue,
												s,
												(byte) 1,
												BufferPool
														.obtain(),
												0);
									}
								} else {
									if (DebugFlags.logUdp) {
										AppLog.debug(TAG, s.key + Strings.decode("", "")
										+ (int) s.sessionId + Strings.decode("", ""));
									}
									
									// sendControl with type 3 sets closeState to CLOSED, so a
									// later status 3 for this session fails the check below and is
									// ignored.
									sendControl(channel, sKey, sessionId, (byte) 3);

									s.finished = true;

									ConnectionTracker.getInstance().onSessionClosed(s);
									
								} 
							}
							
						} else if (type == (byte)3) {

							if (s.closeState == Session.SessionState.CLOSE_REQUESTED
									|| s.closeState == Session.SessionState.FIN_WAIT) {

								Session.SessionState status = s.closeState = Session.SessionState.CLOSED;
								s.finished = true;

								if (s.tcp) {
									if (DebugFlags.logTcp) {
										AppLog.debug(TAG, s.key + Strings.decode("", "")
											+ (int) s.sessionId + Strings.decode("", ""));
									}

									s.state = status;

									RequestDispatcher.enqueue(sendQueue, s,
											(byte) 17,
											BufferPool.obtain(), 0);
									
								} else {
									
									s.finished = true;

									ConnectionTracker.getInstance().onSessionClosed(s);
								}
								
							} 
						} else if (type == (byte)2) {
							
							// 拒绝服务
							s.closeState = Session.SessionState.REFUSED;
							s.finished = true;
							
							if (s.tcp) {
								// Only TCP sessions get a flags-4 packet queued; UDP sessions are
								// only marked finished and reported to the tracker.
								RequestDispatcher.enqueue(sendQueue, s,
										(byte) 4,
										BufferPool.obtain(), 0);
							}

							s.finished = true;

							ConnectionTracker.getInstance().onSessionClosed(s);
						}
					}
				}
				
				// This point is only reached for server channels, so the test reduces to remaining
				// != 0. Leftover partial-frame bytes are compacted to the front; a fully consumed
				// buffer is handed back to the channel.
				if (!channel.isServer || buf.remaining() != 0) {
					buf.compact();	
				} else {
					channel.releaseReadBuffer();
				}
				
			} else {
				// The whole read is queued as one TCP payload with flags 24 and length readLen;
				// reads on UDP sessions are not queued here.
				Session s = channel.sessions.get(0);
				if (s.tcp) {
					RequestDispatcher.enqueue(sendQueue, s, (byte) 24, buf, readLen);
				}
			}
		}
	}

	/**
	 * If Selector.open fails, the old selector stays in use. Otherwise every valid key that has
	 * nonzero interest ops and whose channel is connected and open is re-registered with the same
	 * ops. The old selector is then closed and the new one installed through the service.
	 */
	public final void rebuildSelector() {
		
		
		// 重建selector
		AppLog.debug(TAG, Strings.decode("", ""));
		
		Selector orig = getSelector();
		if (orig == null) {
			return;
		}
		
		Selector newSelector = null;
		try {
			newSelector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Set<SelectionKey> keys = orig.keys();
		for (SelectionKey k : keys) {

			ChannelSession channel = (ChannelSession) k.attachment();

			try {

				// 判断该key是新的selector是否注册
				if (k.isValid() && k.channel().keyFor(newSelector) == null) {

					int ops = k.interestOps();

					// The old key is cancelled in every case. A key with zero interest ops, or one
					// whose socket is closed, is not carried over.
					k.cancel();

					if (ops != 0) {

						boolean shouldRegister = !channel.closed
								&& channel.hasSocket()
								&& channel.getSocket().isConnected()
								&& !channel.getSocket().isClosed()
								&& channel.socketChannel
										.isOpen();

						if (shouldRegister) {
							channel.register(newSelector, ops, channel);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			orig.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			
			// sweep the cancel-key
			newSelector.selectNow();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.service.setWriteSelector(newSelector);

		try {
			// Short pause after the swap before select runs again on the new selector.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	/**
	 * Writes queued requests in order. A partly written buffer stays at the head with its position
	 * advanced, so the next writable event resumes where it stopped. Returns false only when the
	 * socket accepts no more bytes. Returns true when the queue is empty, output is shut down or a
	 * write fails; the caller then drops OP_WRITE.
	 */
	public boolean onWritable(boolean isInvoke, SelectionKey k, Iterator i) {
		
		ChannelSession channel = (ChannelSession) k.attachment();

		Queue requests = channel.getWriteQueue();

		if (requests.isEmpty()) {
			return true;
		}

		if (!channel.getSocket().isOutputShutdown()) {
			while (true) {
				WriteRequest request = (WriteRequest) requests.peek();
				if (request == null) {
					
					if (DebugFlags.logTcp || DebugFlags.logUdp) {
						AppLog.debug(TAG, Strings.decode("", ""));
					}
					
					
					return true;
				} 

				ByteBuffer buffer = request.buffer;
				
				int remainingBefore = buffer.remaining();

				try {
					/**
					 * 处理部分发送问题
					 */
					while (buffer.hasRemaining()) {
						// Example: a 3000-byte request where the socket takes 2000 bytes and then
						// 0 logs 3000 - 1000 = 2000 bytes sent and returns false, keeping
						// OP_WRITE.
						if (channel.write(buffer) <= 0) {
							
							if (DebugFlags.logTcp) {
								Log.i(TAG, Strings.decode("", ""));
							}
							
							
							int remainingAfter = buffer.remaining();
							
							if (DebugFlags.logTcp) {
								AppLog.debug(TAG, Strings.decode("", "")
										+ (remainingBefore - remainingAfter));
							}
							
							// 还有数据未发送
							return false;
						}
					}

					// 一次write操作完成一个packet的传送
					requests.poll();
					
					BufferPool.recycle(request.buffer);

					channel.setLastActive(Clock.now());
					
					
					if (DebugFlags.logTcp) {
						Session session = request.session;
						String label = session != null ? session.key
								: Strings.decode("", "") + remainingBefore;
						AppLog.trace(label);
					}
					
					
					// A request carrying a sequence, once fully written, stores it in the
					// session's recvSeq and queues a flags-16 packet.
					if (request.sequence != ChannelSession.NO_SEQUENCE) {

						Session session = request.session;

						session.recvSeq = request.sequence;

						RequestDispatcher.enqueue(sendQueue, session,
								(byte) 16,
								BufferPool.obtain(), 0);
						
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					closeSession(channel, sendQueue);
					
					return true;
				}
			}
		} else {
			if (DebugFlags.logTcp) {
				AppLog.debug(TAG,Strings.decode("", ""));
			}
			
			// With output shut down, a server channel is closed as a failure. Otherwise the
			// session at index 0 gets a flags-17 packet if it is TCP, or is closed directly if it
			// is UDP.
			channel.closing = true;

			if (channel.isServer) {
				closeSession(channel, sendQueue);
			} else {

				Session session = channel.sessions.get(0);
				if (session != null) {
					if (session.tcp) {
						RequestDispatcher.enqueue(sendQueue, session,
								(byte) 17, BufferPool.obtain(), 0);
					} else {
						session.close();
					}
				}
			}
			return true;
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG, Strings.decode("", ""));

		while (running) {

			try {
				int readyCount = getSelector().select();

				// Events are merged per channel by OR, so repeated events cost one register or
				// interestOps call. Example: OP_READ (1) and OP_WRITE (4) for one channel become
				// 5.
				HashMap<ChannelSession, Integer> pendingOps = new HashMap<ChannelSession, Integer>();

				while (true) {
					QueueEntry entry = (QueueEntry) eventQueue.poll();
					if (entry == null) {
						break;
					}
					Integer ops = pendingOps.get(entry.session.channel);
					if (ops == null) {
						ops = Integer.valueOf(0);
					}
					ops = Integer.valueOf(ops.intValue() | entry.op);
					pendingOps.put(entry.session.channel, ops);
					
					QueueEntry.Pool.recycle(entry);
				}

				if (pendingOps.size() > 0) {
					for (ChannelSession channel : pendingOps.keySet()) {

						Integer ops = pendingOps.get(channel);

						if (channel == null || channel.closed) {
							continue;
						}

						try {

							if (channel.selectionKey == null) {
								channel.selectionKey = channel.register(getSelector(), ops,
										channel);
							} else 
							
							if (channel.selectionKey.isValid()) {
								
								// Interest bits are only ever added here; onWritable's caller is
								// the place that removes OP_WRITE.
								if ((channel.selectionKey.interestOps() & ops) != ops) {
									channel.selectionKey.interestOps(channel.selectionKey.interestOps() | ops);
								}
							} else {

								// 进行key的重新注册
								channel.selectionKey.cancel();
								// The invalid key is cancelled, and the channel is registered
								// again with just the merged ops from this pass.
								channel.selectionKey = channel.register(getSelector(), ops, channel);
							}
							
						} catch (IOException e) {
							
							// register fail
							AppLog.trace(Strings.decode("", "") + ops);
							closeSession(channel, sendQueue);
							Log.d(TAG, Strings.decode("", ""), e);
						}
					}
				}

				if (readyCount == 0) {
					
					if (DebugFlags.logTcp) {
					}

					idleCount++;
					
					// empty select-loop
					getSelector().selectedKeys().clear();
					
					// 空轮询次数过多时重建selector
					if (idleCount > idleThreshold) {
						
						// reset
						idleCount = 0;
						
						rebuildSelector();
					}
					
					continue;
				} else {
					idleCount = 0;
				}

				Iterator i = getSelector().selectedKeys().iterator();

				// Thread.interrupted clears the interrupt flag and stops the pass early; the keys
				// not yet processed stay selected for the next select.
				for (SelectionKey k; i.hasNext() && !Thread.interrupted();) {
					k = (SelectionKey) i.next();

					/**
					 * remove processed SelectionKey
					 */
					i.remove();

					// One event per key per pass, in the order connect, read, write. A key that is
					// both readable and writable only has its read handled now, and its write is
					// handled on a later select.
					if (!k.isValid()) {
						continue;
					} else if (k.isConnectable()) {
						onConnectable(k, i);
						continue;
					} else if (k.isReadable()) {
						onReadable(k);
						continue;
					} else if (k.isWritable()) {
						if (DebugFlags.logTcp) {
							AppLog.trace(Strings.decode("", "") + ((ChannelSession) k
									.attachment()).nodeId);
						}
						// Dropping OP_WRITE once the queue is drained stops select from returning
						// the always-writable socket on every pass.
						if (onWritable(false, k, i)) {
							// finish the write operation
							if (k.isValid() && k.channel().isOpen()) {
								k.interestOps(k.interestOps()
										& ~SelectionKey.OP_WRITE);
							}
						}
						continue;
					}
				}
			} catch (Throwable e) {
				// Any failure in a pass is printed, and the loop goes on while running is true.
				e.printStackTrace();
			}
		}
	}
}
