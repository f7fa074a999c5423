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
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectorLoop implements Runnable {
	public volatile boolean running = true;
	public static final String TAG = "";
	
	public final BlockingQueue sendQueue;
	public final Queue eventQueue;
	
	public LchaService service;
	
	public static ThreadLocal<ByteBuffer> threadBuffer = new ThreadLocal<>();
	
	public static void closeSession(ChannelSession s, BlockingQueue sendQueue) {
		shutdownSession(true, s, sendQueue);
	}
	
	public static void shutdownSession(boolean shutRead, ChannelSession s, BlockingQueue sendQueue) {
		if (s.isServer) {
			
			AppLog.debug(TAG, Strings.decode("", ""));
			
			if (shutRead) {
				
				int count = AppHelper.accountCounter.incrementAndGet();
				if (count >= 3) {
					NodeManager.getInstance().markUnavailable(s.nodeId);
				}
			}
			
			s.closing = shutRead;
			
			if (s.sessions != null && s.sessions.size() != 0) {
				for (int i = 0; i < s.sessions.size(); i++) {
					Session session = (Session) s.sessions.get(i);
					if (session.tcp) {
						RequestDispatcher.sendFinal(sendQueue, session, BufferPool.obtain());
					}
				}
			}
		} else {
			
			if (s.sessions != null && s.sessions.size() > 0) {
				Session session = (Session) s.sessions.get(0);
				if (session.tcp) {
					RequestDispatcher.sendFinal(sendQueue, session, BufferPool.obtain()); 
				} 
			}
		}
		s.close(); 
	}
	
	public static void sendControl(ChannelSession s, SelectionKey k, short sessionId, byte cmdType) {
		if (!s.closing && s.ready) {
			if (s.hasSocket() && ! s.getSocket().isOutputShutdown()) {
				
				if (DebugFlags.logTcp || DebugFlags.logUdp) {
					AppLog.debug(TAG, s.nodeId + Strings.decode("", "") + sessionId + Strings.decode("", "")+ cmdType);
				}
				
				ControlFrame frame = new ControlFrame();
				frame.sessionId = sessionId;
				frame.type = cmdType;
				frame.channelId = s.getCipherKey();
				
				ByteBuffer buf = null;
				try {
					buf = frame.encode();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				s.queueWrite(buf, ChannelSession.NO_SEQUENCE, null);
				
				k.interestOps(k.interestOps() | SelectionKey.OP_WRITE);
				
				Session session = s.getSession(sessionId);
				if (session != null) {
					if (cmdType == 3) {
						session.closeState = Session.SessionState.CLOSED;
					} else if (cmdType == 1) {
						session.closeState = Session.SessionState.CLOSE_REQUESTED;
					} else if (cmdType == 2) {
						session.closeState = Session.SessionState.REFUSED;
					}
				}
				
				SelectionKey tmpKey = s.selectionKey;
				if (tmpKey != null && tmpKey.isValid()) {
					tmpKey.interestOps(tmpKey.interestOps() | SelectionKey.OP_WRITE);
				}
			}
		}
	}
	
	public SelectorLoop(BlockingQueue sendQueue, Queue eventQueue, LchaService service) {
		this.sendQueue = sendQueue;
		this.eventQueue = eventQueue;
		this.service = service;
	}
	
	public final ByteBuffer obtainBuffer() {
		
		ByteBuffer returnBuf = threadBuffer.get();
		if (returnBuf == null) {
			returnBuf = ByteBuffer.allocate(67584);
			threadBuffer.set(returnBuf);
		} else {
			returnBuf.clear();
		}
		
		return returnBuf;
	}

	public final Selector getSelector() {
		return service.getWriteSelector();
	}
	
	public int idleCount = 0;
	public int idleThreshold = 50;

	public void onConnectable(SelectionKey sKey, Iterator i) {

		ChannelSession channel = (ChannelSession) sKey.attachment();

		AppLog.debug(Strings.decode("", ""), channel.nodeId
            + Strings.decode("",""));

		try {
			if (channel.finishConnect()) {
				
				if (channel.isServer) {

					// 连接成功后计数器置0
                    AppHelper.accountCounter.set(0);
				}
				
				CopyOnWriteArrayList<Session> sl = channel.sessions;

				for (Session s : sl) {
					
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

	public void onReadable(SelectionKey sKey) {
		
		ChannelSession c = (ChannelSession) sKey.attachment();
		
		if (c.closed) {
			return;
		}
		
		ByteBuffer buf = null;
		if (c.isServer) {
			buf = c.getReadBuffer();
		} else {
			buf = BufferPool.obtain();
			
			// 预留IP头(IPv6 40, IPv4 20)和TCP(20)/UDP(8)头的空间
			int seccLen = 0;
			
			seccLen = ((Session) c.sessions.get(0)).request.ipv6 ? 40 : 20;
			int prefix = ((Session) c.sessions.get(0)).tcp ? 20 : 8;
			int finalPos = seccLen + prefix;
			buf.position(finalPos);
		}
		
		SocketChannel socketChannel = c.socketChannel;
		
		int readLen = 0;
		
		try {
			readLen = socketChannel.read(buf);
			
			c.setLastActive(Clock.now());
			
			if (DebugFlags.logTcp) {
				AppLog.debug(TAG, Strings.decode("", "") + readLen);
			}
			
			if (readLen > 0) {
				if (c.isServer) {
					
					// 收到数据, 计数器置0
                    AppHelper.accountCounter.set(0);
				}
			}
		} catch (Throwable e) {
			sKey.cancel();
			e.printStackTrace();
			if (c.isServer) {
				closeSession(c, sendQueue);
			} else {
				RequestDispatcher.sendFinal(sendQueue, (Session) c.sessions.get(0), buf);
			}
			return;
		}
		
		
		if (readLen == -1) {
			sKey.cancel();
			
			if (!c.isServer) {
				
				Session s = (Session) c.sessions.get(0);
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
					
					BufferPool.recycle(buf);
					return;
				} 
				int cmdType = 1;
				
				if (s.state == Session.SessionState.CLOSED) {
					cmdType = 17;
				}

				RequestDispatcher.enqueue(sendQueue, s, (byte)cmdType, buf, 0);

			} else {

				if (DebugFlags.logTcp) {
					AppLog.debug(TAG, Strings.decode("", ""));
				}
				c.closing = true;
				
				closeSession(c, sendQueue);

			}
			
		} else {
			if (c.isServer) {
				
				byte cmdType;
				
				buf.flip();
				
				while (buf.remaining() >= 4) {
					buf.mark();
					
					int packetLen = buf.getInt();
					int remaining = buf.remaining();
					
					
					if (packetLen > 70000) {
						/**
						 * 包长度超过70000, 抛弃整个buffer
						 */
						buf.clear();
						shutdownSession(false, c, sendQueue);
						return;
					}

					
					// 协议包没有收全, 等待下次接收
					if (remaining < packetLen) {
						buf.reset();
						break;
					} else if (packetLen < 0) {
						AppLog.debug(TAG, Strings.decode("", ""));
						
						buf.reset();
						shutdownSession(false, c, sendQueue);
						return;
					}
					
					int limit = buf.limit();
					
					buf.limit(buf.position() + packetLen);
					ByteBuffer plain = obtainBuffer();
					
					try {
						PacketCipher.getInstance().decrypt(buf, plain, c.getCipherKey());
					} catch (Exception e) {
						
						AppLog.error(e);
						
						/**
						 * 解密失败, buffer中的数据不可用, 抛弃该buffer并关闭channel
						 */
						buf.clear();
						shutdownSession(false, c, sendQueue);
						break;
					}
					
					buf.limit(limit);
					
					short sessionId = plain.getShort();
					cmdType = plain.get();
					
					Session s;

					// 找不到session对象
					if ((s = c.getSession(sessionId)) == null) {
						
						if (cmdType == 2) {
							sendControl(c, sKey, sessionId, (byte) 2);
						}
						
						continue;
					}
					
					if (cmdType == 2) {
                        int finalPos = (s.request.ipv6 ? 40 : 20) + (s.tcp ? 20 : 8);
                        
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
							
							int single = 1400;
							for (int splitLen = single; splitLen < dataBytes + single; splitLen += single) {
								
								int interLen = splitLen > dataBytes ? dataBytes % single : single;
								
								ByteBuffer b = BufferPool.obtain();
								
								b.position(finalPos);
								int clip = interLen + plain.position();
								plain.limit(clip);
								b.put(plain);
								plain.position(clip);
								plain.limit(plainLimit);
								
								if (s.tcp) {
									RequestDispatcher.enqueue(sendQueue, s,
											(byte) 24, b,
											interLen);
								} else {
									RequestDispatcher.enqueueRaw(sendQueue, s, b,
											interLen);
								}
								
							}
						} else {
							ByteBuffer b = BufferPool.obtain();
							
							b.position(finalPos);
							b.put(plain);
							
							
							if (s.tcp) {
								RequestDispatcher.enqueue(sendQueue, s,
									(byte) 24, b,
										dataBytes);
							} else {
								RequestDispatcher.enqueueRaw(sendQueue, s, b,
										dataBytes);
							}
						}
						
						// 端口53的UDP会话收到应答后释放
						if (!s.tcp && s.remotePort == 53) {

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
									
									sendControl(c, sKey, sessionId, (byte) 3);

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
								RequestDispatcher.enqueue(sendQueue, s,
										(byte) 4,
										BufferPool.obtain(), 0);
							}

							s.finished = true;

							ConnectionTracker.getInstance().onSessionClosed(s);
						}
					}
				}
				
				if (!c.isServer || buf.remaining() != 0) {
					buf.compact();	
				} else {
					c.releaseReadBuffer();
				}
				
			} else {
				Session s = (Session) c.sessions.get(0);
				if (s.tcp) {
					RequestDispatcher.enqueue(sendQueue, s, (byte) 24, buf, readLen);
				}
			}
		}
	}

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

			ChannelSession s = (ChannelSession) k.attachment();

			try {

				// 判断该key是新的selector是否注册
				if (k.isValid() && k.channel().keyFor(newSelector) == null) {

					int ops = k.interestOps();

					k.cancel();

					if (ops != 0) {

						boolean shouldRegister = !s.closed
								&& s.hasSocket()
								&& s.getSocket().isConnected()
								&& !s.getSocket().isClosed()
								&& s.socketChannel
										.isOpen();

						if (shouldRegister) {
							s.register(newSelector, ops, s);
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
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	public boolean onWritable(boolean isInvoke, SelectionKey k, Iterator i) {
		
		ChannelSession s = (ChannelSession) k.attachment();

		Queue requests = s.getWriteQueue();

		if (requests.isEmpty()) {
			return true;
		}

		if (!s.getSocket().isOutputShutdown()) {
			while (true) {
				WriteRequest r = (WriteRequest) requests.peek();
				if (r == null) {
					
					if (DebugFlags.logTcp || DebugFlags.logUdp) {
						AppLog.debug(TAG, Strings.decode("", ""));
					}
					
					
					return true;
				} 

				ByteBuffer buffer = r.buffer;
				
				int lastTogweremain = buffer.remaining();

				try {
					/**
					 * 处理部分发送问题
					 */
					while (buffer.hasRemaining()) {
						if (s.write(buffer) <= 0) {
							
							if (DebugFlags.logTcp) {
								Log.i(TAG, Strings.decode("", ""));
							}
							
							
							int now = buffer.remaining();
							
							if (DebugFlags.logTcp) {
								AppLog.debug(TAG, Strings.decode("", "")
										+ (lastTogweremain - now));
							}
							
							// 还有数据未发送
							return false;
						}
					}

					// 一次write操作完成一个packet的传送
					requests.poll();
					
					BufferPool.recycle(r.buffer);

					s.setLastActive(Clock.now());
					
					
					if (DebugFlags.logTcp) {
						Session session = r.session;
						String str = session != null ? session.key
								: Strings.decode("", "") + lastTogweremain;
						AppLog.trace(str);
					}
					
					
					if (r.sequence != ChannelSession.NO_SEQUENCE) {

						Session session = r.session;

						session.recvSeq = r.sequence;

						RequestDispatcher.enqueue(sendQueue, session,
								(byte) 16,
								BufferPool.obtain(), 0);
						
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					closeSession(s, sendQueue);
					
					return true;
				}
			}
		} else {
			if (DebugFlags.logTcp) {
				AppLog.debug(TAG,Strings.decode("", ""));
			}
			
			s.closing = true;

			if (s.isServer) {
				closeSession(s, sendQueue);
			} else {

				Session session = (Session) s.sessions.get(0);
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
				int n = getSelector().select();

				HashMap<ChannelSession, Integer> fired = new HashMap<ChannelSession, Integer>();

				while (true) {
					QueueEntry entry = (QueueEntry) eventQueue.poll();
					if (entry == null) {
						break;
					}
					Integer ops = (Integer) fired.get(entry.session.channel);
					if (ops == null) {
						ops = Integer.valueOf(0);
					}
					ops = Integer.valueOf(ops.intValue() | entry.op);
					fired.put(entry.session.channel, ops);
					
					QueueEntry.Pool.recycle(entry);
				}

				if (fired.size() > 0) {
					for (ChannelSession s : fired.keySet()) {

						Integer ops = (Integer) fired.get(s);

						if (s == null || s.closed) {
							continue;
						}

						try {

							if (s.selectionKey == null) {
								s.selectionKey = s.register(getSelector(), ops,
										s);
							} else 
							
							if (s.selectionKey.isValid()) {
								
								if ((s.selectionKey.interestOps() & ops) != ops) {
									s.selectionKey.interestOps(s.selectionKey.interestOps() | ops);
								}
							} else {

								// 进行key的重新注册
								s.selectionKey.cancel();
								s.selectionKey = s.register(getSelector(), ops, s);
							}
							
						} catch (IOException e) {
							
							// register fail
							AppLog.trace(Strings.decode("", "") + ops);
							closeSession(s, sendQueue);
							Log.d(TAG, Strings.decode("", ""), e);
						}
					}
				}

				if (n == 0) {
					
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

				for (SelectionKey k; i.hasNext() && !Thread.interrupted();) {
					k = (SelectionKey) i.next();

					/**
					 * remove processed SelectionKey
					 */
					i.remove();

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
				e.printStackTrace();
			}
		}
	}
}
