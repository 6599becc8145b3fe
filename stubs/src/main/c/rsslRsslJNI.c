/*
 * Stand-in for the missing native library rsslRsslJNI, loaded by com.dortevan.rssl.transport.RsslTransport.
 *
 * It is a plain TCP transport between a client and a server of this same API. The sockets are the
 * Java NIO channels that RsslChannel and RsslServer open in their constructors: connect, bind and
 * accept are done on those channels (through JNI), so an application can select on scktChannel and
 * srvrScktChannel as RsslTransport.main does.
 *
 * Wire format: each frame is a 4-byte big-endian length followed by that many bytes.
 *  - a zero-length frame is a ping (read returns READ_PING);
 *  - the client sends one frame on connect: major, minor, protocolType, pingTimeout (4 x int32);
 *    the server's init answers with major, minor, protocolType, pingTimeout, ping flags (5 x int32);
 *    init moves each end to ACTIVE once it has the peer's frame;
 *  - every other frame is one message; a packed buffer sends each packed part as its own frame.
 * Reliable multicast (connection type 4) is carried over plain UDP multicast on this host, see
 * "multicast" below. HTTP, encrypted and shared-memory connections are not supported: connect
 * returns null with FAILURE. No compression is done (compressionType stays NONE). Writes go out in
 * the order written through one queue: the priority and the flush order set by ioctl are kept and
 * reported only. write sends at once (unless an ioctl high water mark asks to gather more) and
 * returns the bytes still queued; flush sends the rest.
 * Per-channel state lives in a C struct whose address is kept in RsslChannelInternal.rsslChannelCPtr,
 * per-buffer state in RsslBufferInternal.rsslBufferCPtr, per-server state in a list keyed by the
 * RsslServer object.
 *
 * Multicast: a channel sends each message as one datagram to the send group and port, from a UDP
 * socket bound to the interface (interfaceName, loopback when unset) and the unicast port
 * (unicastServiceName, any free port when unset); it receives the datagrams sent to the receive
 * group and port (joined on that interface) and those sent to its unicast address. A unified
 * network sends and receives on the one address and port, and drops its own datagrams. There is
 * no retransmission, ordering or fragmentation: a datagram lost is a message lost. The session
 * reads through the channel's SocketChannel, so a thread per channel bridges each datagram into
 * it: the Java channel is connected to a loopback socket of this library, and every datagram
 * received is written there as a frame of the sender's IPv4 address (4 bytes) and port (2 bytes)
 * followed by the datagram; connect puts one empty frame first, which init takes.
 * A datagram is a 16-byte header and the message: kind (1 message, 2 ping), flags (0x01 FT group
 * id, 0x04 sequence number, 0x08 hash id: the bits of RsslReadOutArgs.flags), two reserved bytes,
 * then FT group id, sequence number and hash id as big-endian 32-bit values. readEx reports the
 * header's values and the sender as node id; a ping reads as READ_PING. The channel's own
 * messages and pings carry no flags. With multicastOpts.flags bit 1 (hash filter), a datagram
 * with a hash id is delivered only if that hash was registered with ioctl 14 (15 removes it).
 * getHash is the item-name hash that a sender puts into the header.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <pwd.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <errno.h>
#include <poll.h>

#define SUCCESS 0
#define FAILURE (-1)
#define INIT_NOT_INITIALIZED (-3)
#define BUFFER_NO_BUFFERS (-4)
#define READ_WOULD_BLOCK (-11)
#define READ_PING (-13)
#define CHAN_INIT_IN_PROGRESS 2

#define ST_CLOSED (-1)
#define ST_INITIALIZING 1
#define ST_ACTIVE 2

#define CONN_SOCKET 0
#define CONN_RELIABLE_MCAST 4

#define READ_OUT_FTGROUP_ID 0x01
#define READ_OUT_NODE_ID 0x02
#define READ_OUT_SEQNUM 0x04
#define READ_OUT_HASH_ID 0x08
#define MC_HDR 16                    /* datagram header */
#define MC_FROM 6                    /* sender address and port ahead of a bridged datagram */
#define MC_MAX 65507                 /* largest UDP payload */
#define MC_MESSAGE 1
#define MC_PING 2

#define IOCTL_MAX_NUM_BUFFERS 1
#define IOCTL_NUM_GUARANTEED_BUFFERS 2
#define IOCTL_HIGH_WATER_MARK 3
#define IOCTL_SYSTEM_READ_BUFFERS 4
#define IOCTL_SYSTEM_WRITE_BUFFERS 5
#define IOCTL_PRIORITY_FLUSH_ORDER 7
#define IOCTL_SERVER_NUM_POOL_BUFFERS 8
#define IOCTL_COMPRESSION_THRESHOLD 9
#define IOCTL_SERVER_PEAK_BUF_RESET 10
#define IOCTL_REGISTER_HASH 14
#define IOCTL_UNREGISTER_HASH 15

#define PKG "com/dortevan/rssl/transport/"

typedef struct Srv {
	struct Srv *next;
	jobject ref;                 /* global ref to the RsslServer */
	int refs;                    /* 1 while open, plus one per accepted channel not yet closed */
	int majorVersion, minorVersion, protocolType;
	int pingTimeout, minPingTimeout, serverToClientPings, clientToServerPings;
	int maxFragmentSize, maxOutputBuffers, guaranteedOutputBuffers, numInputBuffers;
	int channelsBlocking, sharedPoolSize, current, peak;
} Srv;

typedef struct {
	int ufd;                     /* bound to the interface and unicast port; sends to the send group */
	int mfd;                     /* member of the receive group */
	int bfd;                     /* native end of the bridge into the Java SocketChannel */
	int wake[2];                 /* tells the bridge thread to stop */
	pthread_t thread;
	struct sockaddr_in sendTo, self;
	int hashFilter;
	unsigned int *hashes;        /* registered hash ids */
	int nHashes, capHashes;
} Mcast;

typedef struct {
	Mcast *mc;                   /* set on a multicast channel */
	int refs;                    /* 1 while open, plus one per buffer not yet written or released */
	int closed, isServer;
	Srv *srv;
	unsigned char hdr[4];        /* frame being read */
	int hdrGot;
	unsigned char *msg;
	int msgLen, msgGot;
	unsigned char *out;          /* bytes written but not yet sent */
	int outLen, outCap;
	int inUse, maxOutputBuffers, guaranteedOutputBuffers, numInputBuffers, maxFragmentSize;
	int highWaterMark, compressionThreshold, clientToServerPings, serverToClientPings;
	char flushOrder[32];
} Chnl;

typedef struct {
	Chnl *c;
	unsigned char *pack;         /* frames of the parts packed so far */
	int packLen, packedBytes;
} Buf;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initCount;
static Srv *servers;

/* ---- JNI helpers ---- */

/* The field's id in the object's class; the class reference is dropped at once. */
static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return f;
}

static jint getInt(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetIntField(env, o, fid(env, o, name, "I"));
}

static void setInt(JNIEnv *env, jobject o, const char *name, jint v)
{
	(*env)->SetIntField(env, o, fid(env, o, name, "I"), v);
}

static jboolean getBool(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetBooleanField(env, o, fid(env, o, name, "Z"));
}

static void setBool(JNIEnv *env, jobject o, const char *name, int v)
{
	(*env)->SetBooleanField(env, o, fid(env, o, name, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

static jobject getObj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetObjectField(env, o, fid(env, o, name, sig));
}

static void setObj(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v)
{
	(*env)->SetObjectField(env, o, fid(env, o, name, sig), v);
}

static void setStr(JNIEnv *env, jobject o, const char *name, const char *v)
{
	jstring js = v ? (*env)->NewStringUTF(env, v) : NULL;
	setObj(env, o, name, "Ljava/lang/String;", js);
	if (js != NULL)
		(*env)->DeleteLocalRef(env, js);
}

/* Reads a long field that only the internal classes have; 0 (and no pending exception) otherwise. */
static jlong getPtr(JNIEnv *env, jobject o, const char *name)
{
	jfieldID f;
	if (o == NULL)
		return 0;
	f = fid(env, o, name, "J");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return (*env)->GetLongField(env, o, f);
}

static void setPtr(JNIEnv *env, jobject o, const char *name, void *p)
{
	(*env)->SetLongField(env, o, fid(env, o, name, "J"), (jlong)(intptr_t)p);
}

/* Calls an instance method by name; the caller checks for exceptions. */
static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

/* If a Java exception is pending, clears it, puts its text into buf and returns 1. */
static int caught(JNIEnv *env, char *buf, size_t len)
{
	jthrowable t;
	jstring s;
	const char *cs;
	if (!(*env)->ExceptionCheck(env))
		return 0;
	t = (*env)->ExceptionOccurred(env);
	(*env)->ExceptionClear(env);
	snprintf(buf, len, "exception");
	s = (jstring)(*env)->CallObjectMethod(env, t, method(env, t, "toString", "()Ljava/lang/String;"));
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	else if (s != NULL && (cs = (*env)->GetStringUTFChars(env, s, NULL)) != NULL) {
		snprintf(buf, len, "%s", cs);
		(*env)->ReleaseStringUTFChars(env, s, cs);
	}
	return 1;
}

static void setError(JNIEnv *env, jobject error, jobject chnl, int id, const char *fmt, ...)
{
	char text[512];
	va_list ap;
	if (error == NULL)
		return;
	va_start(ap, fmt);
	vsnprintf(text, sizeof text, fmt, ap);
	va_end(ap);
	setObj(env, error, "channel", "L" PKG "RsslChannel;", chnl);
	setInt(env, error, "errorId", id);
	setInt(env, error, "sysError", 0);
	setStr(env, error, "text", text);
}

static int be32(const unsigned char *p)
{
	return (int)(((unsigned)p[0] << 24) | ((unsigned)p[1] << 16) | ((unsigned)p[2] << 8) | p[3]);
}

static void putBe32(unsigned char *p, int v)
{
	p[0] = (unsigned char)(v >> 24); p[1] = (unsigned char)(v >> 16); p[2] = (unsigned char)(v >> 8); p[3] = (unsigned char)v;
}

/* ---- socket I/O over the Java SocketChannel ---- */

/* Returns bytes moved, 0 when a non-blocking channel can't move any, -1 at end of stream, -2 on an exception (text in why). */
static int sockIo(JNIEnv *env, jobject sc, int write, void *p, int n, char *why, size_t whylen)
{
	jobject bb = (*env)->NewDirectByteBuffer(env, p, n);
	jint r;
	if (bb == NULL) {
		caught(env, why, whylen);
		return -2;
	}
	r = (*env)->CallIntMethod(env, sc, method(env, sc, write ? "write" : "read", "(Ljava/nio/ByteBuffer;)I"), bb);
	(*env)->DeleteLocalRef(env, bb);
	if (caught(env, why, whylen))
		return -2;
	return r < 0 ? -1 : r;
}

static jobject channelSocket(JNIEnv *env, jobject chnl)
{
	return getObj(env, chnl, "scktChannel", "Ljava/nio/channels/SocketChannel;");
}

static int isBlocking(JNIEnv *env, jobject sc)
{
	jboolean b = (*env)->CallBooleanMethod(env, sc, method(env, sc, "isBlocking", "()Z"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return b;
}

static void configureBlocking(JNIEnv *env, jobject sc, int blocking)
{
	(*env)->CallObjectMethod(env, sc, method(env, sc, "configureBlocking", "(Z)Ljava/nio/channels/SelectableChannel;"), blocking ? JNI_TRUE : JNI_FALSE);
}

static void closeJava(JNIEnv *env, jobject ch)
{
	char why[16];
	if (ch == NULL)
		return;
	(*env)->CallVoidMethod(env, ch, method(env, ch, "close", "()V"));
	caught(env, why, sizeof why);
}

/* Reads (the rest of) one frame. 1: frame complete in c->msg, 0: would block, -1: end of stream, -2: exception. */
static int readFrame(JNIEnv *env, Chnl *c, jobject sc, int *nread, char *why, size_t whylen)
{
	int n;
	for (;;) {
		if (c->hdrGot < 4) {
			n = sockIo(env, sc, 0, c->hdr + c->hdrGot, 4 - c->hdrGot, why, whylen);
			if (n <= 0)
				return n;
			c->hdrGot += n;
			*nread += n;
			if (c->hdrGot < 4)
				continue;
			c->msgLen = be32(c->hdr);
			c->msgGot = 0;
			if (c->msgLen < 0 || (c->msg = malloc(c->msgLen > 0 ? c->msgLen : 1)) == NULL) {
				snprintf(why, whylen, "bad frame length %d", c->msgLen);
				return -2;
			}
		}
		if (c->msgGot == c->msgLen)
			return 1;
		n = sockIo(env, sc, 0, c->msg + c->msgGot, c->msgLen - c->msgGot, why, whylen);
		if (n <= 0)
			return n;
		c->msgGot += n;
		*nread += n;
	}
}

/* Hands over the frame read last; the caller frees it. */
static unsigned char *takeFrame(Chnl *c, int *len)
{
	unsigned char *m = c->msg;
	*len = c->msgLen;
	c->msg = NULL;
	c->hdrGot = c->msgLen = c->msgGot = 0;
	return m;
}

static int queueFrame(Chnl *c, const unsigned char *p, int n)
{
	if (c->outLen + n + 4 > c->outCap) {
		int cap = (c->outLen + n + 4) * 2;
		unsigned char *o = realloc(c->out, cap);
		if (o == NULL)
			return -1;
		c->out = o;
		c->outCap = cap;
	}
	putBe32(c->out + c->outLen, n);
	if (n > 0)
		memcpy(c->out + c->outLen + 4, p, n);
	c->outLen += n + 4;
	return 0;
}

static int queueBytes(Chnl *c, const unsigned char *p, int n)
{
	if (c->outLen + n > c->outCap) {
		int cap = (c->outLen + n) * 2;
		unsigned char *o = realloc(c->out, cap);
		if (o == NULL)
			return -1;
		c->out = o;
		c->outCap = cap;
	}
	memcpy(c->out + c->outLen, p, n);
	c->outLen += n;
	return 0;
}

/* Sends what the socket takes; returns the bytes still queued, or -1 (text in why). */
static int flushOut(JNIEnv *env, Chnl *c, jobject sc, char *why, size_t whylen)
{
	int done = 0, n;
	while (done < c->outLen) {
		n = sockIo(env, sc, 1, c->out + done, c->outLen - done, why, whylen);
		if (n < 0)
			return -1;
		if (n == 0)
			break;
		done += n;
	}
	memmove(c->out, c->out + done, c->outLen - done);
	c->outLen -= done;
	return c->outLen;
}

static void unrefChnl(Chnl *c)
{
	if (--c->refs > 0)
		return;
	free(c->msg);
	free(c->out);
	free(c);
}

static void unrefSrv(JNIEnv *env, Srv *s)
{
	Srv **pp;
	pthread_mutex_lock(&lock);
	if (--s->refs == 0) {
		for (pp = &servers; *pp != NULL; pp = &(*pp)->next)
			if (*pp == s) {
				*pp = s->next;
				break;
			}
		(*env)->DeleteGlobalRef(env, s->ref);
		free(s);
	}
	pthread_mutex_unlock(&lock);
}

static void useBuffers(Chnl *c, int delta)
{
	c->inUse += delta;
	if (c->srv != NULL) {
		pthread_mutex_lock(&lock);
		c->srv->current += delta;
		if (c->srv->current > c->srv->peak)
			c->srv->peak = c->srv->current;
		pthread_mutex_unlock(&lock);
	}
}

/* The channel's C state, or NULL with error filled in. */
static Chnl *chnlOf(JNIEnv *env, jobject chnl, jobject error, const char *op)
{
	Chnl *c = (Chnl *)(intptr_t)getPtr(env, chnl, "rsslChannelCPtr");
	if (c == NULL)
		setError(env, error, chnl, FAILURE, "%s: channel is closed or was not opened by the transport", op);
	return c;
}

static Srv *srvOf(JNIEnv *env, jobject server, jobject error, const char *op)
{
	Srv *s;
	pthread_mutex_lock(&lock);
	for (s = servers; s != NULL; s = s->next)
		if (s->refs > 0 && s->ref != NULL && (*env)->IsSameObject(env, s->ref, server))
			break;
	pthread_mutex_unlock(&lock);
	if (s == NULL)
		setError(env, error, NULL, FAILURE, "%s: server is closed or was not bound by the transport", op);
	return s;
}

static Chnl *newChnl(void)
{
	Chnl *c = calloc(1, sizeof(Chnl));
	if (c == NULL)
		return NULL;
	c->refs = 1;
	c->maxFragmentSize = 6144;
	c->clientToServerPings = c->serverToClientPings = 1;
	snprintf(c->flushOrder, sizeof c->flushOrder, "%s", "HMHLHM");
	return c;
}

/* Creates an RsslChannelInternal; its constructor opens a SocketChannel. */
static jobject newJavaChannel(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, PKG "RsslChannelInternal");
	if (cls == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static jobject newJavaBuffer(JNIEnv *env, jobject bb, int len)
{
	jclass cls = (*env)->FindClass(env, PKG "RsslBufferInternal");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/nio/ByteBuffer;I)V"), bb, len);
}

static jobject allocateByteBuffer(JNIEnv *env, int size)
{
	jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jobject bb = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "allocate", "(I)Ljava/nio/ByteBuffer;"), size);
	return (*env)->ExceptionCheck(env) ? NULL : bb;
}

static jobject wrapBytes(JNIEnv *env, const unsigned char *p, int n)
{
	jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	jobject bb = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "wrap", "([B)Ljava/nio/ByteBuffer;"), a);
	return (*env)->ExceptionCheck(env) ? NULL : bb;
}

/* The bytes the user put into an RsslBuffer (length bytes from position), via getDataBytes(). */
static jbyteArray bufferBytes(JNIEnv *env, jobject buffer)
{
	return (jbyteArray)(*env)->CallObjectMethod(env, buffer, method(env, buffer, "getDataBytes", "()[B"));
}

static jobject newInetSocketAddress(JNIEnv *env, const char *host, int port)
{
	jclass cls = (*env)->FindClass(env, "java/net/InetSocketAddress");
	jstring h = (*env)->NewStringUTF(env, host);
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V"), h, port);
}

/* A port number or a service name; -1 if neither. */
static int portOf(const char *service)
{
	struct servent *se;
	char *end;
	long p;
	if (service == NULL || *service == '\0')
		return -1;
	p = strtol(service, &end, 10);
	if (*end == '\0')
		return (p >= 0 && p <= 65535) ? (int)p : -1;
	se = getservbyname(service, "tcp");
	return se != NULL ? ntohs(se->s_port) : -1;
}

static int socketIntOption(JNIEnv *env, jobject sc, const char *getter)
{
	char why[16];
	jobject so = (*env)->CallObjectMethod(env, sc, method(env, sc, "socket", "()Ljava/net/Socket;"));
	jint v;
	if (caught(env, why, sizeof why))
		return 0;
	v = (*env)->CallIntMethod(env, so, method(env, so, getter, "()I"));
	(*env)->DeleteLocalRef(env, so);
	return caught(env, why, sizeof why) ? 0 : v;
}

/* Leaves any exception pending for the caller. */
static void setSocketIntOption(JNIEnv *env, jobject sc, const char *setter, int v)
{
	jobject so = (*env)->CallObjectMethod(env, sc, method(env, sc, "socket", "()Ljava/net/Socket;"));
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, so, method(env, so, setter, "(I)V"), v);
}

static const char *jstr(JNIEnv *env, jstring s, char *buf, size_t len)
{
	const char *cs;
	if (s == NULL)
		return NULL;
	cs = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, len, "%s", cs);
	(*env)->ReleaseStringUTFChars(env, s, cs);
	return buf;
}

/* ---- multicast ---- */

static int sendAll(int fd, const unsigned char *p, int n)
{
	int r;
	while (n > 0) {
		r = send(fd, p, n, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0)
			return -1;
		p += r;
		n -= r;
	}
	return 0;
}

/* Writes each datagram either socket receives into the bridge, until woken or the bridge fails. */
static void *bridgeDatagrams(void *arg)
{
	Mcast *m = arg;
	unsigned char *buf = malloc(4 + MC_FROM + MC_MAX);
	struct pollfd p[3];
	struct sockaddr_in from;
	socklen_t fl;
	int i, n, run = buf != NULL;

	p[0].fd = m->mfd;
	p[1].fd = m->ufd;
	p[2].fd = m->wake[0];
	for (i = 0; i < 3; i++)
		p[i].events = POLLIN;
	while (run) {
		if (poll(p, 3, -1) < 0) {
			run = errno == EINTR;
			continue;
		}
		if (p[2].revents != 0)
			break;
		for (i = 0; i < 2 && run; i++) {
			if (!(p[i].revents & POLLIN))
				continue;
			fl = sizeof from;
			n = recvfrom(p[i].fd, buf + 4 + MC_FROM, MC_MAX, 0, (struct sockaddr *)&from, &fl);
			if (n < 0)
				continue;
			putBe32(buf, MC_FROM + n);
			memcpy(buf + 4, &from.sin_addr, 4);
			memcpy(buf + 8, &from.sin_port, 2);
			run = sendAll(m->bfd, buf, 4 + MC_FROM + n) == 0;
		}
	}
	free(buf);
	return NULL;
}

static void freeMcast(Mcast *m, int started)
{
	char one = 1;
	if (started) {
		if (write(m->wake[1], &one, 1) < 0)
			one = 0;
		shutdown(m->bfd, SHUT_RDWR);
		pthread_join(m->thread, NULL);
	}
	if (m->ufd >= 0) close(m->ufd);
	if (m->mfd >= 0) close(m->mfd);
	if (m->bfd >= 0) close(m->bfd);
	if (m->wake[0] >= 0) close(m->wake[0]);
	if (m->wake[1] >= 0) close(m->wake[1]);
	free(m->hashes);
	free(m);
}

/* Sends one datagram of the given kind, without flags, to the send group. */
static int mcastSend(Mcast *m, int kind, const unsigned char *p, int n, char *why, size_t whylen)
{
	unsigned char *d;
	int r;
	if (n > MC_MAX - MC_HDR) {
		snprintf(why, whylen, "a message of %d bytes does not fit one datagram", n);
		return -1;
	}
	if ((d = calloc(1, MC_HDR + n)) == NULL) {
		snprintf(why, whylen, "out of memory");
		return -1;
	}
	d[0] = (unsigned char)kind;
	if (n > 0)
		memcpy(d + MC_HDR, p, n);
	r = sendto(m->ufd, d, MC_HDR + n, 0, (struct sockaddr *)&m->sendTo, sizeof m->sendTo);
	if (r < 0)
		snprintf(why, whylen, "sendto: %s", strerror(errno));
	free(d);
	return r < 0 ? -1 : 0;
}

/* Registers (on) or removes one registration of a hash id. */
static int hashIoctl(Mcast *m, int on, unsigned int hash)
{
	int i;
	if (on) {
		if (m->nHashes == m->capHashes) {
			unsigned int *h = realloc(m->hashes, (m->capHashes * 2 + 8) * sizeof *h);
			if (h == NULL)
				return -1;
			m->hashes = h;
			m->capHashes = m->capHashes * 2 + 8;
		}
		m->hashes[m->nHashes++] = hash;
		return 0;
	}
	for (i = 0; i < m->nHashes; i++)
		if (m->hashes[i] == hash) {
			m->hashes[i] = m->hashes[--m->nHashes];
			return 0;
		}
	return -1;
}

/*
 * Looks at the bridged datagram read last (still in c->msg): 0 if it is to be dropped (too short,
 * the channel's own, or a hash id the filter does not let through), else 1 with outArgs filled.
 */
static int mcastWanted(JNIEnv *env, Chnl *c, jobject outArgs)
{
	Mcast *m = c->mc;
	const unsigned char *d = c->msg;
	int flags, i;
	unsigned int hash;
	jobject node;

	if (c->msgLen < MC_FROM + MC_HDR)
		return 0;
	if (memcmp(d, &m->self.sin_addr, 4) == 0 && memcmp(d + 4, &m->self.sin_port, 2) == 0)
		return 0;
	flags = d[MC_FROM + 1] & (READ_OUT_FTGROUP_ID | READ_OUT_SEQNUM | READ_OUT_HASH_ID);
	hash = (unsigned int)be32(d + MC_FROM + 12);
	if (m->hashFilter && (flags & READ_OUT_HASH_ID)) {
		for (i = 0; i < m->nHashes && m->hashes[i] != hash; i++)
			;
		if (i == m->nHashes)
			return 0;
	}
	if (outArgs == NULL)
		return 1;
	setInt(env, outArgs, "flags", flags | READ_OUT_NODE_ID);
	setInt(env, outArgs, "FTGroupId", be32(d + MC_FROM + 4));
	setInt(env, outArgs, "seqNum", be32(d + MC_FROM + 8));
	setInt(env, outArgs, "hashId", (int)hash);
	node = getObj(env, outArgs, "nodeId", "L" PKG "RsslNodeId;");
	if (node != NULL) {
		setInt(env, node, "nodeAddr", be32(d));
		setInt(env, node, "port", (d[4] << 8) | d[5]);
	}
	return 1;
}

/* A string field of the network object, or NULL when unset or empty. */
static const char *netStr(JNIEnv *env, jobject net, const char *name, char *buf, size_t len)
{
	const char *v = jstr(env, (jstring)getObj(env, net, name, "Ljava/lang/String;"), buf, len);
	return v != NULL && *v != '\0' ? v : NULL;
}

static int resolve4(const char *host, struct in_addr *a, char *why, size_t whylen)
{
	struct addrinfo hints, *res = NULL;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	if (host == NULL || getaddrinfo(host, NULL, &hints, &res) != 0) {
		snprintf(why, whylen, "unknown address %s", host != NULL ? host : "(none)");
		return -1;
	}
	*a = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
	freeaddrinfo(res);
	return 0;
}

/*
 * Opens the sockets of a multicast channel and the bridge into the Java channel chnl, and starts
 * the bridge thread. Returns the state, or NULL with the reason in why.
 */
static Mcast *mcastOpen(JNIEnv *env, jobject opts, jobject info, jobject chnl, char *why, size_t whylen)
{
	char buf[256];
	jobject seg = getObj(env, info, "segmented", "L" PKG "RsslSegmentedNetwork;");
	jobject net = seg != NULL ? seg : getObj(env, info, "unified", "L" PKG "RsslUnifiedNetwork;");
	jobject mopts = getObj(env, opts, "multicastOpts", "L" PKG "RsslMCastOpts;");
	struct in_addr iface, recvGroup;
	struct sockaddr_in sa;
	struct ip_mreq mr;
	socklen_t sl = sizeof sa;
	unsigned char first[4] = {0, 0, 0, 0};
	int one = 1, lfd = -1, unified = seg == NULL, ttl, sendPort, recvPort, uport, size;
	jobject sc = channelSocket(env, chnl);
	Mcast *m = calloc(1, sizeof(Mcast));

	if (m == NULL || net == NULL) {
		snprintf(why, whylen, "%s", m == NULL ? "out of memory" : "no network given");
		free(m);
		return NULL;
	}
	m->ufd = m->mfd = m->bfd = m->wake[0] = m->wake[1] = -1;
	m->hashFilter = mopts != NULL && (getInt(env, mopts, "flags") & 1);
	ttl = mopts != NULL ? getInt(env, mopts, "packetTTL") : 0;
	if (resolve4(netStr(env, net, "interfaceName", buf, sizeof buf) != NULL ? buf : "127.0.0.1", &iface, why, whylen) < 0
			|| resolve4(netStr(env, net, unified ? "address" : "sendAddress", buf, sizeof buf), &m->sendTo.sin_addr, why, whylen) < 0
			|| resolve4(netStr(env, net, unified ? "address" : "recvAddress", buf, sizeof buf), &recvGroup, why, whylen) < 0)
		goto fail;
	m->sendTo.sin_family = AF_INET;
	sendPort = portOf(netStr(env, net, unified ? "serviceName" : "sendServiceName", buf, sizeof buf));
	recvPort = portOf(netStr(env, net, unified ? "serviceName" : "recvServiceName", buf, sizeof buf));
	uport = netStr(env, net, "unicastServiceName", buf, sizeof buf) != NULL ? portOf(buf) : 0;
	if (sendPort < 0 || recvPort < 0 || uport < 0) {
		snprintf(why, whylen, "bad send, receive or unicast port");
		goto fail;
	}
	m->sendTo.sin_port = htons(sendPort);

	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_addr = iface;
	sa.sin_port = htons(uport);
	if ((m->ufd = socket(AF_INET, SOCK_DGRAM, 0)) < 0 || bind(m->ufd, (struct sockaddr *)&sa, sizeof sa) < 0
			|| getsockname(m->ufd, (struct sockaddr *)&m->self, &sl) < 0
			|| setsockopt(m->ufd, IPPROTO_IP, IP_MULTICAST_IF, &iface, sizeof iface) < 0
			|| setsockopt(m->ufd, IPPROTO_IP, IP_MULTICAST_TTL, &ttl, sizeof ttl) < 0
			|| setsockopt(m->ufd, IPPROTO_IP, IP_MULTICAST_LOOP, &one, sizeof one) < 0) {
		snprintf(why, whylen, "unicast socket on %s:%d: %s", inet_ntoa(iface), uport, strerror(errno));
		goto fail;
	}
	sa.sin_addr = recvGroup;
	sa.sin_port = htons(recvPort);
	mr.imr_multiaddr = recvGroup;
	mr.imr_interface = iface;
	if ((m->mfd = socket(AF_INET, SOCK_DGRAM, 0)) < 0
			|| setsockopt(m->mfd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0
			|| bind(m->mfd, (struct sockaddr *)&sa, sizeof sa) < 0
			|| setsockopt(m->mfd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &mr, sizeof mr) < 0) {
		snprintf(why, whylen, "joining %s:%d: %s", inet_ntoa(recvGroup), recvPort, strerror(errno));
		goto fail;
	}
	if ((size = getInt(env, opts, "sysSendBufSize")) > 0)
		setsockopt(m->ufd, SOL_SOCKET, SO_SNDBUF, &size, sizeof size);
	if ((size = getInt(env, opts, "sysRecvBufSize")) > 0) {
		setsockopt(m->ufd, SOL_SOCKET, SO_RCVBUF, &size, sizeof size);
		setsockopt(m->mfd, SOL_SOCKET, SO_RCVBUF, &size, sizeof size);
	}

	/* the bridge: the Java channel connects to a loopback listener of ours */
	sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	sa.sin_port = 0;
	sl = sizeof sa;
	if ((lfd = socket(AF_INET, SOCK_STREAM, 0)) < 0 || bind(lfd, (struct sockaddr *)&sa, sizeof sa) < 0
			|| listen(lfd, 1) < 0 || getsockname(lfd, (struct sockaddr *)&sa, &sl) < 0) {
		snprintf(why, whylen, "bridge: %s", strerror(errno));
		goto fail;
	}
	(*env)->CallBooleanMethod(env, sc, method(env, sc, "connect", "(Ljava/net/SocketAddress;)Z"),
			newInetSocketAddress(env, "127.0.0.1", ntohs(sa.sin_port)));
	if (caught(env, why, whylen))
		goto fail;
	if ((m->bfd = accept(lfd, NULL, NULL)) < 0 || pipe(m->wake) < 0 || sendAll(m->bfd, first, 4) < 0
			|| pthread_create(&m->thread, NULL, bridgeDatagrams, m) != 0) {
		snprintf(why, whylen, "bridge: %s", strerror(errno));
		goto fail;
	}
	close(lfd);
	return m;
fail:
	if (lfd >= 0)
		close(lfd);
	freeMcast(m, 0);
	return NULL;
}

/* ---- RsslTransport ---- */

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslHostByName(JNIEnv *env, jclass cls, jstring hostName)
{
	char host[256];
	unsigned char ip[4] = {0, 0, 0, 0};
	struct addrinfo hints, *res = NULL;
	jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
	jclass isa = (*env)->FindClass(env, "java/net/InetSocketAddress");
	jbyteArray a;
	jobject addr;

	/* An unknown host gives 0.0.0.0. */
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	if (jstr(env, hostName, host, sizeof host) != NULL && getaddrinfo(host, NULL, &hints, &res) == 0) {
		memcpy(ip, &((struct sockaddr_in *)res->ai_addr)->sin_addr, 4);
		freeaddrinfo(res);
	}
	a = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, a, 0, 4, (const jbyte *)ip);
	addr = (*env)->CallStaticObjectMethod(env, ia, (*env)->GetStaticMethodID(env, ia, "getByAddress", "([B)Ljava/net/InetAddress;"), a);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return (*env)->NewObject(env, isa, (*env)->GetMethodID(env, isa, "<init>", "(Ljava/net/InetAddress;I)V"), addr, 0);
}

JNIEXPORT jstring JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslGetUserName(JNIEnv *env, jclass cls)
{
	struct passwd *pw = getpwuid(geteuid());
	const char *name = pw != NULL ? pw->pw_name : getenv("USER");
	return (*env)->NewStringUTF(env, name != NULL ? name : "");
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslInitialize(JNIEnv *env, jclass cls, jint lockingModel, jobject error)
{
	pthread_mutex_lock(&lock);
	initCount++;
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslUninitialize(JNIEnv *env, jclass cls)
{
	int ret = SUCCESS;
	pthread_mutex_lock(&lock);
	if (initCount == 0)
		ret = INIT_NOT_INITIALIZED;
	else
		initCount--;
	pthread_mutex_unlock(&lock);
	return ret;
}

static int initialized(JNIEnv *env, jobject error, const char *op)
{
	int n;
	pthread_mutex_lock(&lock);
	n = initCount;
	pthread_mutex_unlock(&lock);
	if (n == 0)
		setError(env, error, NULL, INIT_NOT_INITIALIZED, "%s: transport is not initialized", op);
	return n > 0;
}

/* Gives a new client channel its C state and the connect options' values. */
static void startClientChannel(JNIEnv *env, jobject chnl, Chnl *c, jobject opts, int type)
{
	c->guaranteedOutputBuffers = c->maxOutputBuffers = getInt(env, opts, "guaranteedOutputBuffers");
	c->numInputBuffers = getInt(env, opts, "numInputBuffers");
	setPtr(env, chnl, "rsslChannelCPtr", c);
	setInt(env, chnl, "state", ST_INITIALIZING);
	setInt(env, chnl, "connectionType", type);
	setInt(env, chnl, "majorVersion", getInt(env, opts, "majorVersion"));
	setInt(env, chnl, "minorVersion", getInt(env, opts, "minorVersion"));
	setInt(env, chnl, "protocolType", getInt(env, opts, "protocolType"));
	setInt(env, chnl, "pingTimeout", getInt(env, opts, "pingTimeout"));
	setObj(env, chnl, "userSpecObject", "Ljava/lang/Object;", getObj(env, opts, "userSpecObject", "Ljava/lang/Object;"));
}

static jobject mcastConnect(JNIEnv *env, jobject opts, jobject info, jobject error)
{
	char why[400] = "";
	jobject chnl = newJavaChannel(env);
	Mcast *m;
	Chnl *c;

	if (chnl == NULL || caught(env, why, sizeof why)) {
		setError(env, error, NULL, FAILURE, "rsslConnect(): %s", why);
		return NULL;
	}
	if ((m = mcastOpen(env, opts, info, chnl, why, sizeof why)) == NULL || (c = newChnl()) == NULL) {
		if (m != NULL)
			freeMcast(m, 1);
		closeJava(env, channelSocket(env, chnl));
		setError(env, error, NULL, FAILURE, "rsslConnect(): %s", m != NULL ? "out of memory" : why);
		return NULL;
	}
	c->mc = m;
	configureBlocking(env, channelSocket(env, chnl), getBool(env, opts, "blocking"));
	caught(env, why, sizeof why);
	startClientChannel(env, chnl, c, opts, CONN_RELIABLE_MCAST);
	return chnl;
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslConnect(JNIEnv *env, jclass cls, jobject opts, jobject error)
{
	char host[256], service[64], why[400];
	unsigned char req[16];
	jobject info, unified, chnl, sc, addr = NULL;
	Chnl *c;
	int port, type;

	if (!initialized(env, error, "rsslConnect()"))
		return NULL;
	type = getInt(env, opts, "connectionType");
	info = getObj(env, opts, "connectionInfo", "L" PKG "RsslConnectionInfo;");
	if (type == CONN_RELIABLE_MCAST && info != NULL)
		return mcastConnect(env, opts, info, error);
	unified = info != NULL ? getObj(env, info, "unified", "L" PKG "RsslUnifiedNetwork;") : NULL;
	if (type != CONN_SOCKET || unified == NULL) {
		setError(env, error, NULL, FAILURE, "rsslConnect(): only socket connections over a unified network and multicast connections are supported");
		return NULL;
	}
	if (jstr(env, (jstring)getObj(env, unified, "address", "Ljava/lang/String;"), host, sizeof host) == NULL || host[0] == '\0')
		snprintf(host, sizeof host, "localhost");
	jstr(env, (jstring)getObj(env, unified, "serviceName", "Ljava/lang/String;"), service, sizeof service);
	port = portOf(getObj(env, unified, "serviceName", "Ljava/lang/String;") != NULL ? service : NULL);
	if (port < 0) {
		setError(env, error, NULL, FAILURE, "rsslConnect(): bad serviceName");
		return NULL;
	}

	chnl = newJavaChannel(env);
	if (chnl == NULL || caught(env, why, sizeof why)) {
		setError(env, error, NULL, FAILURE, "rsslConnect(): %s", why);
		return NULL;
	}
	sc = channelSocket(env, chnl);
	if (getInt(env, opts, "sysSendBufSize") > 0)
		setSocketIntOption(env, sc, "setSendBufferSize", getInt(env, opts, "sysSendBufSize"));
	if (getInt(env, opts, "sysRecvBufSize") > 0 && !(*env)->ExceptionCheck(env))
		setSocketIntOption(env, sc, "setReceiveBufferSize", getInt(env, opts, "sysRecvBufSize"));
	if (!(*env)->ExceptionCheck(env))
		addr = newInetSocketAddress(env, host, port);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallBooleanMethod(env, sc, method(env, sc, "connect", "(Ljava/net/SocketAddress;)Z"), addr);
	if (!(*env)->ExceptionCheck(env))
		configureBlocking(env, sc, getBool(env, opts, "blocking"));
	if (caught(env, why, sizeof why) || (c = newChnl()) == NULL) {
		closeJava(env, sc);
		setError(env, error, NULL, FAILURE, "rsslConnect(): %s", why);
		return NULL;
	}

	startClientChannel(env, chnl, c, opts, type);

	/* the connect request; the server's init answers it */
	putBe32(req, getInt(env, opts, "majorVersion"));
	putBe32(req + 4, getInt(env, opts, "minorVersion"));
	putBe32(req + 8, getInt(env, opts, "protocolType"));
	putBe32(req + 12, getInt(env, opts, "pingTimeout"));
	if (queueFrame(c, req, 16) < 0 || flushOut(env, c, sc, why, sizeof why) < 0) {
		setPtr(env, chnl, "rsslChannelCPtr", NULL);
		unrefChnl(c);
		closeJava(env, sc);
		setError(env, error, NULL, FAILURE, "rsslConnect(): %s", why);
		return NULL;
	}
	return chnl;
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslBind(JNIEnv *env, jclass cls, jobject opts, jobject error)
{
	char service[64], iface[256], why[400];
	jclass scls = (*env)->FindClass(env, PKG "RsslServer");
	jobject server, ssc, addr = NULL, so;
	Srv *s;
	int port;

	if (!initialized(env, error, "rsslBind()"))
		return NULL;
	if (getInt(env, opts, "connectionType") != CONN_SOCKET) {
		setError(env, error, NULL, FAILURE, "rsslBind(): only socket connections are supported");
		return NULL;
	}
	port = portOf(jstr(env, (jstring)getObj(env, opts, "serviceName", "Ljava/lang/String;"), service, sizeof service));
	if (port < 0) {
		setError(env, error, NULL, FAILURE, "rsslBind(): bad serviceName");
		return NULL;
	}
	if (jstr(env, (jstring)getObj(env, opts, "interfaceName", "Ljava/lang/String;"), iface, sizeof iface) == NULL || iface[0] == '\0')
		snprintf(iface, sizeof iface, "0.0.0.0");

	/* The RsslServer constructor opens the ServerSocketChannel. */
	server = (*env)->NewObject(env, scls, (*env)->GetMethodID(env, scls, "<init>", "()V"));
	if (caught(env, why, sizeof why)) {
		setError(env, error, NULL, FAILURE, "rsslBind(): %s", why);
		return NULL;
	}
	ssc = getObj(env, server, "srvrScktChannel", "Ljava/nio/channels/ServerSocketChannel;");
	so = (*env)->CallObjectMethod(env, ssc, method(env, ssc, "socket", "()Ljava/net/ServerSocket;"));
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, so, method(env, so, "setReuseAddress", "(Z)V"), JNI_TRUE);
	if (!(*env)->ExceptionCheck(env))
		addr = newInetSocketAddress(env, iface, port);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallObjectMethod(env, ssc, method(env, ssc, "bind", "(Ljava/net/SocketAddress;)Ljava/nio/channels/ServerSocketChannel;"), addr);
	if (!(*env)->ExceptionCheck(env))
		configureBlocking(env, ssc, getBool(env, opts, "serverBlocking"));
	if (caught(env, why, sizeof why) || (s = calloc(1, sizeof(Srv))) == NULL) {
		closeJava(env, ssc);
		setError(env, error, NULL, FAILURE, "rsslBind(): %s", why);
		return NULL;
	}

	s->ref = (*env)->NewGlobalRef(env, server);
	s->refs = 1;
	s->majorVersion = getInt(env, opts, "majorVersion");
	s->minorVersion = getInt(env, opts, "minorVersion");
	s->protocolType = getInt(env, opts, "protocolType");
	s->pingTimeout = getInt(env, opts, "pingTimeout");
	s->minPingTimeout = getInt(env, opts, "minPingTimeout");
	s->serverToClientPings = getBool(env, opts, "serverToClientPings");
	s->clientToServerPings = getBool(env, opts, "clientToServerPings");
	s->maxFragmentSize = getInt(env, opts, "maxFragmentSize");
	s->maxOutputBuffers = getInt(env, opts, "maxOutputBuffers");
	s->guaranteedOutputBuffers = getInt(env, opts, "guaranteedOutputBuffers");
	s->numInputBuffers = getInt(env, opts, "numInputBuffers");
	s->channelsBlocking = getBool(env, opts, "channelsBlocking");
	s->sharedPoolSize = getInt(env, opts, "sharedPoolSize");
	pthread_mutex_lock(&lock);
	s->next = servers;
	servers = s;
	pthread_mutex_unlock(&lock);

	setInt(env, server, "state", ST_ACTIVE);
	port = (*env)->CallIntMethod(env, so, method(env, so, "getLocalPort", "()I"));
	caught(env, why, sizeof why);
	setInt(env, server, "portNumber", port);
	setObj(env, server, "userSpecObject", "Ljava/lang/Object;", getObj(env, opts, "userSpecObject", "Ljava/lang/Object;"));
	return server;
}

JNIEXPORT void JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslQueryTransportLibraryVersion(JNIEnv *env, jclass cls, jobject info)
{
	setStr(env, info, "productVersion", "rsslRsslJNI stand-in (plain TCP, UDP multicast)");
	setStr(env, info, "internalVersion", "1.0");
	setStr(env, info, "productDate", __DATE__);
}

/* FNV-1a over the UTF-8 bytes of the key, as an unsigned 32-bit value. */
JNIEXPORT jlong JNICALL Java_com_dortevan_rssl_transport_RsslTransport_rsslGetHash(JNIEnv *env, jclass cls, jstring key)
{
	unsigned int h = 2166136261u;
	const char *p, *cs;
	if (key == NULL)
		return 0;
	cs = (*env)->GetStringUTFChars(env, key, NULL);
	for (p = cs; *p; p++)
		h = (h ^ (unsigned char)*p) * 16777619u;
	(*env)->ReleaseStringUTFChars(env, key, cs);
	return (jlong)h;
}

/* ---- RsslServer ---- */

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslServer_rsslAccept(JNIEnv *env, jobject self, jobject server, jobject acceptOpts, jobject error)
{
	char why[400];
	jobject ssc, sc, chnl, user, remote, ia;
	jstring ip, name;
	Srv *s = srvOf(env, server, error, "rsslAccept()");
	Chnl *c;

	if (s == NULL)
		return NULL;
	ssc = getObj(env, server, "srvrScktChannel", "Ljava/nio/channels/ServerSocketChannel;");
	sc = (*env)->CallObjectMethod(env, ssc, method(env, ssc, "accept", "()Ljava/nio/channels/SocketChannel;"));
	if (caught(env, why, sizeof why)) {
		setError(env, error, NULL, FAILURE, "rsslAccept(): %s", why);
		return NULL;
	}
	if (sc == NULL) {
		setError(env, error, NULL, FAILURE, "rsslAccept(): no connection is waiting");
		return NULL;
	}
	chnl = newJavaChannel(env);
	if (chnl == NULL || caught(env, why, sizeof why) || (c = newChnl()) == NULL) {
		closeJava(env, sc);
		setError(env, error, NULL, FAILURE, "rsslAccept(): %s", why);
		return NULL;
	}
	/* the channel takes the accepted socket in place of the one its constructor opened */
	closeJava(env, channelSocket(env, chnl));
	setObj(env, chnl, "scktChannel", "Ljava/nio/channels/SocketChannel;", sc);
	configureBlocking(env, sc, s->channelsBlocking);
	caught(env, why, sizeof why);

	c->isServer = 1;
	c->srv = s;
	c->maxOutputBuffers = s->maxOutputBuffers;
	c->guaranteedOutputBuffers = s->guaranteedOutputBuffers;
	c->numInputBuffers = s->numInputBuffers;
	c->maxFragmentSize = s->maxFragmentSize;
	c->serverToClientPings = s->serverToClientPings;
	c->clientToServerPings = s->clientToServerPings;
	pthread_mutex_lock(&lock);
	s->refs++;
	pthread_mutex_unlock(&lock);
	setPtr(env, chnl, "rsslChannelCPtr", c);
	setInt(env, chnl, "state", ST_INITIALIZING);
	setInt(env, chnl, "connectionType", CONN_SOCKET);
	setInt(env, chnl, "majorVersion", s->majorVersion);
	setInt(env, chnl, "minorVersion", s->minorVersion);
	setInt(env, chnl, "protocolType", s->protocolType);
	setInt(env, chnl, "pingTimeout", s->pingTimeout);
	user = getObj(env, acceptOpts, "userSpecObject", "Ljava/lang/Object;");
	setObj(env, chnl, "userSpecObject", "Ljava/lang/Object;", user != NULL ? user : getObj(env, server, "userSpecObject", "Ljava/lang/Object;"));

	remote = (*env)->CallObjectMethod(env, sc, method(env, sc, "getRemoteAddress", "()Ljava/net/SocketAddress;"));
	if (!caught(env, why, sizeof why) && remote != NULL) {
		ia = (*env)->CallObjectMethod(env, remote, method(env, remote, "getAddress", "()Ljava/net/InetAddress;"));
		if (!caught(env, why, sizeof why) && ia != NULL) {
			ip = (*env)->CallObjectMethod(env, ia, method(env, ia, "getHostAddress", "()Ljava/lang/String;"));
			name = caught(env, why, sizeof why) ? NULL : (*env)->CallObjectMethod(env, ia, method(env, ia, "getHostName", "()Ljava/lang/String;"));
			if (!caught(env, why, sizeof why)) {
				setObj(env, chnl, "clientIP", "Ljava/lang/String;", ip);
				setObj(env, chnl, "clientHostname", "Ljava/lang/String;", name);
			}
		}
	}
	return chnl;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslServer_rsslServerIoctl(JNIEnv *env, jobject self, jobject server, jint code, jobject value, jobject error)
{
	Srv *s = srvOf(env, server, error, "rsslServerIoctl()");
	jclass intCls = (*env)->FindClass(env, "java/lang/Integer");
	int v;

	if (s == NULL)
		return FAILURE;
	if (value == NULL || !(*env)->IsInstanceOf(env, value, intCls)) {
		setError(env, error, NULL, FAILURE, "rsslServerIoctl(): value must be an Integer");
		return FAILURE;
	}
	v = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, intCls, "intValue", "()I"));
	if ((*env)->ExceptionCheck(env))
		return FAILURE;
	pthread_mutex_lock(&lock);
	if (code == IOCTL_SERVER_NUM_POOL_BUFFERS)
		s->sharedPoolSize = v;
	else if (code == IOCTL_SERVER_PEAK_BUF_RESET)
		s->peak = s->current;
	else
		code = -1;
	pthread_mutex_unlock(&lock);
	if (code == -1) {
		setError(env, error, NULL, FAILURE, "rsslServerIoctl(): unsupported code");
		return FAILURE;
	}
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslServer_rsslServerBufferUsage(JNIEnv *env, jobject self, jobject server, jobject error)
{
	Srv *s = srvOf(env, server, error, "rsslServerBufferUsage()");
	int n;
	if (s == NULL)
		return FAILURE;
	pthread_mutex_lock(&lock);
	n = s->current;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslServer_rsslGetServerInfo(JNIEnv *env, jobject self, jobject server, jobject info, jobject error)
{
	Srv *s = srvOf(env, server, error, "rsslGetServerInfo()");
	int cur, peak;
	if (s == NULL)
		return FAILURE;
	pthread_mutex_lock(&lock);
	cur = s->current;
	peak = s->peak;
	pthread_mutex_unlock(&lock);
	setInt(env, info, "currentBufferUsage", cur);
	setInt(env, info, "peakBufferUsage", peak);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslServer_rsslCloseServer(JNIEnv *env, jobject self, jobject server, jobject error)
{
	Srv *s = srvOf(env, server, error, "rsslCloseServer()");
	if (s == NULL)
		return FAILURE;
	closeJava(env, getObj(env, server, "srvrScktChannel", "Ljava/nio/channels/ServerSocketChannel;"));
	setInt(env, server, "state", ST_CLOSED);
	unrefSrv(env, s);
	return SUCCESS;
}

/* ---- RsslChannel ---- */

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslGetChannelInfo(JNIEnv *env, jobject self, jobject chnl, jobject info, jobject error)
{
	Chnl *c = chnlOf(env, chnl, error, "rsslGetChannelInfo()");
	jobject sc;
	if (c == NULL)
		return FAILURE;
	sc = channelSocket(env, chnl);
	setInt(env, info, "maxFragmentSize", c->maxFragmentSize);
	setInt(env, info, "maxOutputBuffers", c->maxOutputBuffers);
	setInt(env, info, "guaranteedOutputBuffers", c->guaranteedOutputBuffers);
	setInt(env, info, "numInputBuffers", c->numInputBuffers);
	setInt(env, info, "pingTimeout", getInt(env, chnl, "pingTimeout"));
	setBool(env, info, "clientToServerPings", c->clientToServerPings);
	setBool(env, info, "serverToClientPings", c->serverToClientPings);
	/* one TCP socket (on a multicast channel, its bridge): the system and the TCP buffer sizes are the same socket options */
	setInt(env, info, "sysSendBufSize", socketIntOption(env, sc, "getSendBufferSize"));
	setInt(env, info, "sysRecvBufSize", socketIntOption(env, sc, "getReceiveBufferSize"));
	setInt(env, info, "tcpSendBufSize", socketIntOption(env, sc, "getSendBufferSize"));
	setInt(env, info, "tcpRecvBufSize", socketIntOption(env, sc, "getReceiveBufferSize"));
	setInt(env, info, "compressionType", 0);
	setInt(env, info, "compressionThreshold", c->compressionThreshold);
	setStr(env, info, "priorityFlushStrategy", c->flushOrder);
	setInt(env, info, "componentInfoCount", 0);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslIoctl(JNIEnv *env, jobject self, jobject chnl, jint code, jobject value, jobject error)
{
	char why[400], s[32];
	Chnl *c = chnlOf(env, chnl, error, "rsslIoctl()");
	jclass intCls = (*env)->FindClass(env, "java/lang/Integer");
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	int v = 0;

	if (c == NULL)
		return FAILURE;
	if (code == IOCTL_PRIORITY_FLUSH_ORDER) {
		if (value == NULL || !(*env)->IsInstanceOf(env, value, strCls)) {
			setError(env, error, chnl, FAILURE, "rsslIoctl(): value must be a String");
			return FAILURE;
		}
		snprintf(c->flushOrder, sizeof c->flushOrder, "%s", jstr(env, (jstring)value, s, sizeof s));
		return SUCCESS;
	}
	if (value == NULL || !(*env)->IsInstanceOf(env, value, intCls)) {
		setError(env, error, chnl, FAILURE, "rsslIoctl(): value must be an Integer");
		return FAILURE;
	}
	v = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, intCls, "intValue", "()I"));
	if ((*env)->ExceptionCheck(env))
		return FAILURE;
	switch (code) {
	case IOCTL_MAX_NUM_BUFFERS:
		c->maxOutputBuffers = v;
		break;
	case IOCTL_NUM_GUARANTEED_BUFFERS:
		c->guaranteedOutputBuffers = v;
		if (c->maxOutputBuffers < v)
			c->maxOutputBuffers = v;
		break;
	case IOCTL_HIGH_WATER_MARK:
		c->highWaterMark = v;
		break;
	case IOCTL_SYSTEM_READ_BUFFERS:
		setSocketIntOption(env, channelSocket(env, chnl), "setReceiveBufferSize", v);
		break;
	case IOCTL_SYSTEM_WRITE_BUFFERS:
		setSocketIntOption(env, channelSocket(env, chnl), "setSendBufferSize", v);
		break;
	case IOCTL_COMPRESSION_THRESHOLD:
		c->compressionThreshold = v;
		break;
	case IOCTL_REGISTER_HASH:
	case IOCTL_UNREGISTER_HASH:
		if (c->mc != NULL && hashIoctl(c->mc, code == IOCTL_REGISTER_HASH, (unsigned int)v) == 0)
			break;
		setError(env, error, chnl, FAILURE, "rsslIoctl(): %s", c->mc != NULL ? "hash id not registered" : "hash ids need a multicast channel");
		return FAILURE;
	default:
		setError(env, error, chnl, FAILURE, "rsslIoctl(): unsupported code");
		return FAILURE;
	}
	if (caught(env, why, sizeof why)) {
		setError(env, error, chnl, FAILURE, "rsslIoctl(): %s", why);
		return FAILURE;
	}
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslBufferUsage(JNIEnv *env, jobject self, jobject chnl, jobject error)
{
	Chnl *c = chnlOf(env, chnl, error, "rsslBufferUsage()");
	return c == NULL ? FAILURE : c->inUse;
}

/* A client channel still connected has nothing to reconnect; a dropped one is not reconnected here. */
JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslReconnectClient(JNIEnv *env, jobject self, jobject chnl, jobject error)
{
	Chnl *c = chnlOf(env, chnl, error, "rsslReconnectClient()");
	jobject sc;
	if (c == NULL)
		return FAILURE;
	sc = channelSocket(env, chnl);
	if (c->isServer || getInt(env, chnl, "state") == ST_CLOSED
			|| !(*env)->CallBooleanMethod(env, sc, method(env, sc, "isConnected", "()Z"))) {
		setError(env, error, chnl, FAILURE, "rsslReconnectClient(): channel is not a connected client channel");
		return FAILURE;
	}
	return SUCCESS;
}

static void lost(JNIEnv *env, jobject chnl, jobject error, const char *op, int r, const char *why)
{
	setInt(env, chnl, "state", ST_CLOSED);
	setError(env, error, chnl, FAILURE, "%s: %s", op, r == -1 ? "connection closed by the peer" : why);
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslInitChannel(JNIEnv *env, jobject self, jobject chnl, jobject inProg, jobject error)
{
	char why[400];
	unsigned char ack[20], *m;
	Chnl *c = chnlOf(env, chnl, error, "rsslInitChannel()");
	jobject sc;
	int r, n = 0, len, ping;

	if (c == NULL)
		return FAILURE;
	setInt(env, inProg, "flags", 0);
	if (getInt(env, chnl, "state") == ST_ACTIVE)
		return SUCCESS;
	if (getInt(env, chnl, "state") != ST_INITIALIZING) {
		setError(env, error, chnl, FAILURE, "rsslInitChannel(): channel is closed");
		return FAILURE;
	}
	sc = channelSocket(env, chnl);
	if (flushOut(env, c, sc, why, sizeof why) < 0) {
		lost(env, chnl, error, "rsslInitChannel()", -2, why);
		return FAILURE;
	}
	r = readFrame(env, c, sc, &n, why, sizeof why);
	if (r == 0)
		return CHAN_INIT_IN_PROGRESS;
	if (r < 0) {
		lost(env, chnl, error, "rsslInitChannel()", r, why);
		return FAILURE;
	}
	m = takeFrame(c, &len);
	if (c->mc != NULL) {
		/* the empty frame that connect put into the bridge */
		free(m);
		setInt(env, chnl, "state", ST_ACTIVE);
		return SUCCESS;
	}
	if (len < (c->isServer ? 16 : 20)) {
		free(m);
		lost(env, chnl, error, "rsslInitChannel()", -2, "bad handshake frame");
		return FAILURE;
	}
	if (c->isServer) {
		/* ping timeout: the smaller of the two, but not below the server's minimum */
		ping = be32(m + 12) < c->srv->pingTimeout ? be32(m + 12) : c->srv->pingTimeout;
		if (ping < c->srv->minPingTimeout)
			ping = c->srv->minPingTimeout;
		putBe32(ack, c->srv->majorVersion);
		putBe32(ack + 4, c->srv->minorVersion);
		putBe32(ack + 8, c->srv->protocolType);
		putBe32(ack + 12, ping);
		putBe32(ack + 16, (c->serverToClientPings ? 1 : 0) | (c->clientToServerPings ? 2 : 0));
		if (queueFrame(c, ack, 20) < 0 || flushOut(env, c, sc, why, sizeof why) < 0) {
			free(m);
			lost(env, chnl, error, "rsslInitChannel()", -2, why);
			return FAILURE;
		}
		setInt(env, chnl, "pingTimeout", ping);
	} else {
		setInt(env, chnl, "majorVersion", be32(m));
		setInt(env, chnl, "minorVersion", be32(m + 4));
		setInt(env, chnl, "protocolType", be32(m + 8));
		setInt(env, chnl, "pingTimeout", be32(m + 12));
		c->serverToClientPings = (be32(m + 16) & 1) != 0;
		c->clientToServerPings = (be32(m + 16) & 2) != 0;
	}
	free(m);
	setInt(env, chnl, "state", ST_ACTIVE);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslCloseChannel(JNIEnv *env, jobject self, jobject chnl, jobject error)
{
	Chnl *c = chnlOf(env, chnl, error, "rsslCloseChannel()");
	if (c == NULL)
		return FAILURE;
	setPtr(env, chnl, "rsslChannelCPtr", NULL);
	if (c->mc != NULL)
		freeMcast(c->mc, 1);
	c->mc = NULL;
	closeJava(env, channelSocket(env, chnl));
	setInt(env, chnl, "state", ST_CLOSED);
	c->closed = 1;
	if (c->srv != NULL) {
		useBuffers(c, -c->inUse);
		unrefSrv(env, c->srv);
		c->srv = NULL;
	}
	unrefChnl(c);
	return SUCCESS;
}

static jobject doRead(JNIEnv *env, jobject chnl, jobject readRet, jobject outArgs, jobject error, const char *op)
{
	char why[400];
	unsigned char *m;
	Chnl *c = chnlOf(env, chnl, error, op);
	jobject sc, bb, buf = NULL;
	int r, n = 0, len, ret, skip;

	if (outArgs != NULL)
		setInt(env, outArgs, "flags", 0);
	if (c == NULL) {
		setInt(env, readRet, "readRet", FAILURE);
		return NULL;
	}
	if (getInt(env, chnl, "state") != ST_ACTIVE) {
		setError(env, error, chnl, FAILURE, "%s: channel is not active", op);
		setInt(env, readRet, "readRet", FAILURE);
		return NULL;
	}
	sc = channelSocket(env, chnl);
	r = readFrame(env, c, sc, &n, why, sizeof why);
	/* a multicast channel drops the datagrams it does not want and reads on */
	while (r == 1 && c->mc != NULL && !mcastWanted(env, c, outArgs)) {
		free(takeFrame(c, &len));
		r = readFrame(env, c, sc, &n, why, sizeof why);
	}
	if (r == 1) {
		m = takeFrame(c, &len);
		skip = c->mc != NULL ? MC_FROM + MC_HDR : 0;
		if (c->mc != NULL ? m[MC_FROM] == MC_PING : len == 0)
			ret = READ_PING;
		else {
			bb = wrapBytes(env, m + skip, len - skip);
			buf = bb != NULL ? (*env)->NewObject(env, (*env)->FindClass(env, PKG "RsslBuffer"),
					(*env)->GetMethodID(env, (*env)->FindClass(env, PKG "RsslBuffer"), "<init>", "(Ljava/nio/ByteBuffer;I)V"), bb, len - skip) : NULL;
			ret = 0;
			/* more waiting: start on the next frame's header without blocking */
			if (buf != NULL && !isBlocking(env, sc)) {
				readFrame(env, c, sc, &n, why, sizeof why);
				ret = c->hdrGot > 0 ? 1 : 0;
			}
		}
		free(m);
		if (caught(env, why, sizeof why)) {
			buf = NULL;
			setError(env, error, chnl, FAILURE, "%s", why);
			ret = FAILURE;
		}
	} else if (r == 0)
		ret = READ_WOULD_BLOCK;
	else {
		lost(env, chnl, error, op, r, why);
		ret = FAILURE;
	}
	setInt(env, readRet, "readRet", ret);
	if (outArgs != NULL)
		setInt(env, outArgs, "bytesRead", n);
	return buf;
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslRead(JNIEnv *env, jobject self, jobject chnl, jobject readRet, jobject error)
{
	return doRead(env, chnl, readRet, NULL, error, "rsslRead()");
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslReadEx(JNIEnv *env, jobject self, jobject chnl, jobject readRet, jobject outArgs, jobject error)
{
	return doRead(env, chnl, readRet, outArgs, error, "rsslReadEx()");
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslGetBuffer(JNIEnv *env, jobject self, jobject chnl, jint size, jboolean packed, jobject error)
{
	char why[400];
	Chnl *c = chnlOf(env, chnl, error, "rsslGetBuffer()");
	jobject bb, buf;
	Buf *b;

	if (c == NULL)
		return NULL;
	if (c->inUse >= c->maxOutputBuffers) {
		setError(env, error, chnl, BUFFER_NO_BUFFERS, "rsslGetBuffer(): all %d output buffers are in use", c->maxOutputBuffers);
		return NULL;
	}
	bb = allocateByteBuffer(env, size);
	buf = bb != NULL ? newJavaBuffer(env, bb, size) : NULL;
	if (caught(env, why, sizeof why) || buf == NULL || (b = calloc(1, sizeof(Buf))) == NULL) {
		setError(env, error, chnl, FAILURE, "rsslGetBuffer(): %s", why);
		return NULL;
	}
	b->c = c;
	c->refs++;
	useBuffers(c, 1);
	setInt(env, buf, "bufferSize", size);
	setPtr(env, buf, "rsslBufferCPtr", b);
	return buf;
}

static void releaseBuf(JNIEnv *env, jobject buffer, Buf *b)
{
	setPtr(env, buffer, "rsslBufferCPtr", NULL);
	if (!b->c->closed)
		useBuffers(b->c, -1);
	unrefChnl(b->c);
	free(b->pack);
	free(b);
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslReleaseBuffer(JNIEnv *env, jobject self, jobject buffer, jobject error)
{
	Buf *b = (Buf *)(intptr_t)getPtr(env, buffer, "rsslBufferCPtr");
	if (b == NULL) {
		setError(env, error, NULL, FAILURE, "rsslReleaseBuffer(): buffer was not obtained from getBuffer or is already released");
		return FAILURE;
	}
	releaseBuf(env, buffer, b);
	return SUCCESS;
}

/* Appends the buffer's bytes to b->pack as one frame. */
static int packPart(JNIEnv *env, Buf *b, jobject buffer, char *why, size_t whylen)
{
	jbyteArray a = bufferBytes(env, buffer);
	jsize n;
	unsigned char *p;
	if (caught(env, why, whylen) || a == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, a);
	p = realloc(b->pack, b->packLen + n + 4);
	if (p == NULL)
		return -1;
	b->pack = p;
	putBe32(p + b->packLen, n);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)(p + b->packLen + 4));
	b->packLen += n + 4;
	b->packedBytes += n;
	return 0;
}

JNIEXPORT jobject JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslPackBuffer(JNIEnv *env, jobject self, jobject chnl, jobject buffer, jobject error)
{
	char why[400] = "";
	Buf *b = (Buf *)(intptr_t)getPtr(env, buffer, "rsslBufferCPtr");
	jobject bb;
	int left;

	if (b == NULL) {
		setError(env, error, chnl, FAILURE, "rsslPackBuffer(): buffer was not obtained from getBuffer");
		return NULL;
	}
	if (packPart(env, b, buffer, why, sizeof why) < 0) {
		setError(env, error, chnl, FAILURE, "rsslPackBuffer(): %s", why);
		return NULL;
	}
	/* the same buffer comes back with the space that is left */
	left = getInt(env, buffer, "bufferSize") - b->packedBytes;
	if (left < 0)
		left = 0;
	bb = allocateByteBuffer(env, left);
	if (caught(env, why, sizeof why)) {
		setError(env, error, chnl, FAILURE, "rsslPackBuffer(): %s", why);
		return NULL;
	}
	setObj(env, buffer, "data", "Ljava/nio/ByteBuffer;", bb);
	setInt(env, buffer, "position", 0);
	setInt(env, buffer, "length", left);
	return buffer;
}

static int doWrite(JNIEnv *env, jobject chnl, jobject buffer, int flags, int *written, jobject error, const char *op)
{
	char why[400] = "";
	Chnl *c = chnlOf(env, chnl, error, op);
	Buf *b = (Buf *)(intptr_t)getPtr(env, buffer, "rsslBufferCPtr");
	int r;

	if (c == NULL)
		return FAILURE;
	if (b == NULL || b->c != c) {
		setError(env, error, chnl, FAILURE, "%s: buffer was not obtained from this channel's getBuffer", op);
		return FAILURE;
	}
	if (getInt(env, chnl, "state") != ST_ACTIVE) {
		setError(env, error, chnl, FAILURE, "%s: channel is not active", op);
		return FAILURE;
	}
	if (packPart(env, b, buffer, why, sizeof why) < 0 || (c->mc == NULL && queueBytes(c, b->pack, b->packLen) < 0)) {
		setError(env, error, chnl, FAILURE, "%s: %s", op, why);
		return FAILURE;
	}
	*written = b->packLen;
	if (c->mc != NULL) {
		/* each packed part goes out as a datagram of its own */
		for (r = 0; r < b->packLen && mcastSend(c->mc, MC_MESSAGE, b->pack + r + 4, be32(b->pack + r), why, sizeof why) == 0; r += 4 + be32(b->pack + r))
			;
		releaseBuf(env, buffer, b);
		if (r < *written) {
			setError(env, error, chnl, FAILURE, "%s: %s", op, why);
			return FAILURE;
		}
		return 0;
	}
	releaseBuf(env, buffer, b);
	/* sent at once unless a high water mark asks to gather more first */
	if (c->outLen < c->highWaterMark && !(flags & 0x02))
		return c->outLen;
	r = flushOut(env, c, channelSocket(env, chnl), why, sizeof why);
	if (r < 0) {
		lost(env, chnl, error, op, -2, why);
		return FAILURE;
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslWrite(JNIEnv *env, jobject self, jobject chnl, jobject buffer, jint writeFlags, jint priority, jobject numBytes, jobject error)
{
	int written = 0, r = doWrite(env, chnl, buffer, writeFlags, &written, error, "rsslWrite()");
	if (r >= 0 && numBytes != NULL) {
		setInt(env, numBytes, "bytesWritten", written);
		setInt(env, numBytes, "uncompressedBytesWritten", written);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslWriteEx(JNIEnv *env, jobject self, jobject chnl, jobject buffer, jobject inArgs, jobject outArgs, jobject error)
{
	int written = 0, r = doWrite(env, chnl, buffer, inArgs != NULL ? getInt(env, inArgs, "flags") : 0, &written, error, "rsslWriteEx()");
	if (r >= 0 && outArgs != NULL) {
		setInt(env, outArgs, "bytesWritten", written);
		setInt(env, outArgs, "uncompressedBytesWritten", written);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslFlush(JNIEnv *env, jobject self, jobject chnl, jobject error)
{
	char why[400];
	Chnl *c = chnlOf(env, chnl, error, "rsslFlush()");
	int r;
	if (c == NULL)
		return FAILURE;
	r = flushOut(env, c, channelSocket(env, chnl), why, sizeof why);
	if (r < 0) {
		lost(env, chnl, error, "rsslFlush()", -2, why);
		return FAILURE;
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_dortevan_rssl_transport_RsslChannel_rsslPing(JNIEnv *env, jobject self, jobject chnl, jobject error)
{
	char why[400];
	Chnl *c = chnlOf(env, chnl, error, "rsslPing()");
	int r;
	if (c == NULL)
		return FAILURE;
	if (getInt(env, chnl, "state") != ST_ACTIVE) {
		setError(env, error, chnl, FAILURE, "rsslPing(): channel is not active");
		return FAILURE;
	}
	if (c->mc != NULL) {
		if (mcastSend(c->mc, MC_PING, NULL, 0, why, sizeof why) == 0)
			return 0;
		setError(env, error, chnl, FAILURE, "rsslPing(): %s", why);
		return FAILURE;
	}
	if (queueFrame(c, NULL, 0) < 0 || (r = flushOut(env, c, channelSocket(env, chnl), why, sizeof why)) < 0) {
		lost(env, chnl, error, "rsslPing()", -2, why);
		return FAILURE;
	}
	return r;
}
