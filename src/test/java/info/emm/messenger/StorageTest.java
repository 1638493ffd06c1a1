/*
 * Writes messages straight into SQLite with putDialogsAndMessages and reads them back through
 * ChatManager, VYConversation and MessagesStorage. Loads run on background queues and report
 * through NotificationCenter ids, so each test either waits until the Recorder holds the id it
 * expects or calls sync to let queued work finish. setUp opens the database only while the SDK is
 * not yet initialised. Each test uses its own chat ids.
 */
package info.emm.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/** Conversations, messages, read state, deleting and media, through real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * JUnit builds a new instance per test, so each test starts with an empty Recorder.
	 */
	private final Recorder r = new Recorder();

	@Before
	public void setUp() throws Exception {
		if (!IMClient.getInstance().isInit()) {
			Host.init("127.0.0.1:9", 9);
			MessagesStorage.setApplicationContext(Host.app());
			MessagesStorage.getInstance().openDatabase();
		}
		ChatManager.getInstance().clear();
		// As the tests use them: 1000 follows a conversation load, 1001 a conversation delete,
		// 1003 a message load, 1005 an unread count, 1006 a media load and 1007 a message delete.
		for (int id : new int[] {1000, 1001, 1003, 1005, 1006, 1007}) {
			NotificationCenter.getInstance().addObserver(r, id);
		}
	}

	/**
	 * Posts a marker runnable to the stage queue, then to the storage queue, and blocks until each
	 * has run; this relies on each queue running its tasks in posting order, so that work queued
	 * earlier has finished.
	 */
	private static void sync() throws Exception {
		for (DispatchQueue queue : new DispatchQueue[] {Utilities.stageQueue, MessagesStorage.getInstance().storageQueue}) {
			CountDownLatch done = new CountDownLatch(1);
			queue.postRunnable(done::countDown);
			done.await();
		}
		Host.waitFor(() -> true, 1);
	}

	/**
	 * Stores a received message directly, with no network involved: image bodies get type IMAGE
	 * and all others TEXT, and the message is returned so tests can compare its id.
	 */
	private static MQ.VYMessage received(String from, double time, MQ.VYMessageBody body) {
		MQ.VYMessage m = MQ.VYMessage.createReceiveMessage(body instanceof MQ.imageMessageBody ? MQ.VYMessage.Type.IMAGE : MQ.VYMessage.Type.TEXT);
		m.addBody(body);
		m.setFrom(from);
		m.setMsgTime(time);
		MessagesStorage.getInstance().putDialogsAndMessages(m);
		return m;
	}

	/**
	 * Gives the first argument of the last notification with this id, or null if none came or it
	 * had no arguments; e.g. [1005, 2] followed by [1005, 0] gives 0.
	 */
	private Object lastArg(int id) {
		Object last = null;
		for (Object[] n : r.notifications) {
			if (n[0].equals(id)) {
				last = n.length > 1 ? n[1] : null;
			}
		}
		return last;
	}

	private VYConversation loadConversation(String chatId) throws Exception {
		// Pending writes are flushed before the load, and old notifications are cleared so the
		// wait matches only this load's 1000.
		sync();
		r.notifications.clear();
		ChatManager.getInstance().loadAllConversations();
		Host.waitFor(() -> r.notified(1000), 10);
		return ChatManager.getInstance().getConversation(chatId, MQ.VYMessage.ChatType.CHATTYPE_SINGLE);
	}

	@Test
	public void conversationsComeInPagesWithLastMessageAndUnreadCount() throws Exception {
		// Times from 3e9 up exceed every time set elsewhere in this class, so these two chats sort
		// ahead of conversations that other tests store.
		received("2001", 3e9 + 100, new MQ.textMessageBody("one"));
		MQ.VYMessage last = received("2001", 3e9 + 101, new MQ.textMessageBody("two"));
		MQ.VYMessage image = MQ.VYMessage.createSendMessage(MQ.VYMessage.Type.IMAGE);
		image.addBody(new MQ.imageMessageBody());
		image.setTo("2002");
		image.setMsgTime(3e9 + 200);
		MessagesStorage.getInstance().putDialogsAndMessages(image);
		sync();
		// With setChatOptions(1) the test expects one conversation per page: first the newest,
		// 2002, whose image is at 3e9 + 200, then 2001 from loadMoreConversations.
		ChatManager.getInstance().setChatOptions(1);
		ChatManager.getInstance().loadAllConversations();
		Host.waitFor(() -> r.notified(1000), 10);
		assertEquals(1, ChatManager.getInstance().getCount());
		VYConversation first = ChatManager.getInstance().getConversationByIndex(0);
		assertEquals("2002", first.getChatID());
		assertEquals(image.getMsgId(), first.getMessage().getMsgId());
		// The image was sent, not received, so 2002 has no unread messages, while the two received
		// texts give 2001 a count of 2.
		assertEquals(0, first.getUnReadCount());
		r.notifications.clear();
		ChatManager.getInstance().loadMoreConversations();
		Host.waitFor(() -> r.notified(1000), 10);
		assertEquals(2, ChatManager.getInstance().getCount());
		VYConversation second = ChatManager.getInstance().getConversationByIndex(1);
		assertEquals("2001", second.getChatID());
		assertEquals("two", ((MQ.textMessageBody) second.getMessage().getBody()).getMessage());
		assertEquals(last.getMsgId(), second.getLastMid());
		assertEquals(2, second.getUnReadCount());
		// Storage lookups take the inner id with its u prefix, while getChatID gives the bare
		// 2001; the fields are checked only after sync.
		VYConversation byId = MessagesStorage.getInstance().getDialogByChatId("u2001");
		sync();
		assertEquals("2001", byId.getChatID());
		assertEquals(last.getMsgId(), byId.getLastMid());
		assertEquals("two", ((MQ.textMessageBody) byId.getMessage().getBody()).getMessage());
		assertEquals(2, byId.getUnReadCount());
	}

	@Test
	public void messagesComeInPagesByMid() throws Exception {
		long[] mids = new long[5];
		for (int i = 0; i < 5; i++) {
			mids[i] = received("3001", 100 + i, new MQ.textMessageBody("m" + i)).getMsgId();
		}
		VYConversation chat = loadConversation("3001");
		// With mids 0 to 4 at times 100 to 104, a first page of 2 holds m3 and m4, oldest first;
		// loading 2 more puts m1 at index 0 and m2 after it, for a count of 4.
		chat.loadMessages(2);
		Host.waitFor(() -> r.notified(1003), 10);
		assertEquals(2, chat.getMessageCount());
		assertEquals(mids[3], chat.getMessageByIndex(0).getMsgId());
		assertEquals(mids[4], chat.getMessageByIndex(1).getMsgId());
		r.notifications.clear();
		chat.loadMoreMessages(2);
		Host.waitFor(() -> r.notified(1003), 10);
		assertEquals(4, chat.getMessageCount());
		assertEquals(mids[1], chat.getMessageByIndex(0).getMsgId());
		assertEquals("m2", ((MQ.textMessageBody) chat.getMessageByIndex(1).getBody()).getMessage());
	}

	@Test
	public void readStateZeroesUnreadCount() throws Exception {
		received("4001", 100, new MQ.textMessageBody("a"));
		received("4001", 101, new MQ.textMessageBody("b"));
		MQ.VYMessage read = MQ.VYMessage.createReceiveMessage(MQ.VYMessage.Type.TEXT);
		read.addBody(new MQ.textMessageBody("c"));
		read.setFrom("4001");
		// Stored as already read, so the unread count for u4001 is 2, not 3.
		read.setUnread(false);
		MessagesStorage.getInstance().putDialogsAndMessages(read);
		sync();
		MessagesStorage.getInstance().getUnreadCount("u4001");
		Host.waitFor(() -> r.notified(1005), 10);
		assertEquals(2, lastArg(1005));
		// A new VYConversation with the same chat id is enough for setReadState to mark the stored
		// messages read, as the later count of 0 shows.
		VYConversation chat = new VYConversation();
		chat.setChatID("4001", MQ.VYMessage.ChatType.CHATTYPE_SINGLE);
		chat.setReadState(true);
		assertEquals(0, chat.getUnReadCount());
		r.notifications.clear();
		MessagesStorage.getInstance().getUnreadCount("u4001");
		Host.waitFor(() -> r.notified(1005), 10);
		assertEquals(0, lastArg(1005));
	}

	@Test
	public void deletingRemovesMessageChatMessagesAndConversation() throws Exception {
		MQ.VYMessage a = received("5001", 100, new MQ.textMessageBody("a"));
		received("5001", 101, new MQ.textMessageBody("b"));
		VYConversation chat = loadConversation("5001");
		chat.loadMessages(10);
		Host.waitFor(() -> chat.getMessageCount() == 2, 10);
		chat.deleteMessagesByMSGId(a.getMsgId());
		Host.waitFor(() -> r.notified(1007), 10);
		// 1007 carries true for a delete that succeeded, and the conversation's latest message
		// falls back to b.
		assertEquals(true, lastArg(1007));
		assertEquals(1, chat.getMessageCount());
		assertEquals("b", ((MQ.textMessageBody) chat.getMessage().getBody()).getMessage());
		// A mid no longer in storage reads back as a message without a body once the storage queue
		// has run.
		MQ.VYMessage gone = MessagesStorage.getInstance().getMessagesByMid(String.valueOf(a.getMsgId()));
		sync();
		assertNull(gone.getBody());

		// Once every message of 5001 is deleted, a load posts no notification at all, so an empty
		// list is the expected outcome.
		chat.deleteMessagesByChatId("5001", false);
		r.notifications.clear();
		chat.loadMessages(10);
		sync();
		assertTrue(r.notifications.isEmpty());

		int count = ChatManager.getInstance().getCount();
		ChatManager.getInstance().deleteConversation("5001", false);
		Host.waitFor(() -> r.notified(1001), 10);
		assertEquals(count - 1, ChatManager.getInstance().getCount());
		// Clearing memory and reloading from storage shows that u5001 is gone from the database
		// too; the chat id other is only there to run the load.
		ChatManager.getInstance().clear();
		loadConversation("other");
		for (int i = 0; i < ChatManager.getInstance().getCount(); i++) {
			assertTrue(!"u5001".equals(ChatManager.getInstance().getConversationByIndex(i).getInnerChatID()));
		}

		// Sends to 5002, deletes the conversation, then sends again: the new conversation must
		// hold only the new message.
		ChatManager.getInstance().getConversation("5002", MQ.VYMessage.ChatType.CHATTYPE_SINGLE);
		IMClient.getInstance().SendMessage(Host.text("5002", "old"));
		sync();
		r.notifications.clear();
		ChatManager.getInstance().deleteConversation("5002", false);
		Host.waitFor(() -> r.notified(1001), 10);
		IMClient.getInstance().SendMessage(Host.text("5002", "new"));
		sync();
		assertEquals(1, ChatManager.getInstance().getConversation("5002", MQ.VYMessage.ChatType.CHATTYPE_SINGLE).getMessageCount());
	}

	@Test
	public void mediasHoldOnlyImages() throws Exception {
		received("6001", 100, new MQ.textMessageBody("text"));
		MQ.VYMessage image = received("6001", 101, new MQ.imageMessageBody());
		VYConversation chat = loadConversation("6001");
		// Only image messages count as media, so the text at time 100 is left out.
		chat.getMedias();
		Host.waitFor(() -> r.notified(1006), 10);
		assertEquals(1, chat.getImageMessageCount());
		assertEquals(image.getMsgId(), chat.getImageMessageByIndex(0).getMsgId());
	}

	/**
	 * Compares each non-static field declared by the runtime class of expected, recursing into the
	 * field named _body so that bodies are compared field by field too; inherited fields are not
	 * visited.
	 */
	private static void assertSameFields(Object expected, Object actual) throws Exception {
		for (java.lang.reflect.Field f : expected.getClass().getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				if (f.getName().equals("_body")) {
					assertSameFields(f.get(expected), f.get(actual));
				} else {
					// The field name is the assertion message, so a failure names the field that
					// differs.
					assertEquals(f.getName(), f.get(expected), f.get(actual));
				}
			}
		}
	}

	@Test
	public void everyBodyTypeReadsBackFieldByField() throws Exception {
		MQ.voiceMessageBody voice = new MQ.voiceMessageBody();
		voice.setFileName("v.m4a");
		voice.setDuration(9);
		MQ.imageMessageBody image = new MQ.imageMessageBody();
		image.setFileName("i.jpg");
		image.setRemoteUrl("http://h/files/i.jpg");
		image.setLocalUrl("/l/i.jpg");
		image.setFileSize(1000);
		image.setWidth(800);
		image.setHeight(600);
		image.setThumbnailFileName("t.jpg");
		image.setThumbnailUrl("/l/t.jpg");
		image.setThumbnailFileSize(100);
		image.setThumbnailWidth(320);
		image.setThumbnailHeight(240);
		image.setSendOriginalImage(true);
		MQ.NormalFileMessageBody doc = new MQ.NormalFileMessageBody();
		doc.setFileName("d.pdf");
		doc.setRemoteUrl("http://h/files/d.pdf");
		doc.setLocalUrl("/l/d.pdf");
		doc.setFileSize(77);
		// Types and bodies are paired by index, which assumes the enum declares its types in the
		// same order as the bodies array.
		MQ.VYMessage.Type[] types = MQ.VYMessage.Type.values();
		MQ.VYMessageBody[] bodies = {new MQ.textMessageBody("héllo"), voice, image, doc, new MQ.cmdMessageBody("sync")};
		for (int i = 0; i < types.length; i++) {
			MQ.VYMessage m = MQ.VYMessage.createSendMessage(types[i]);
			m.addBody(bodies[i]);
			m.setTo("700" + i);
			// i % 2 alternates chat types 0 and 1, so both are written and read back.
			m.setChatType(MQ.VYMessage.ChatType.valueOf(i % 2));
			m.setStatus(MQ.VYMessage.Status.FAILED);
			m.setUnread(true);
			m.setDelivered(true);
			m.setProgress(i);
			m.setMsgTime(1000 + i);
			MessagesStorage.getInstance().putDialogsAndMessages(m);
			MQ.VYMessage read = MessagesStorage.getInstance().getMessagesByMid(String.valueOf(m.getMsgId()));
			sync();
			assertSameFields(m, read);
		}
	}
}
