/*
 * Keeps the in-memory list of chat conversations and an index from inner chat id to conversation,
 * filled page by page from MessagesStorage. Conversations handed out before they are stored wait
 * in tempMap until findConversation moves them into the main list. Results from storage arrive
 * through the package-level process methods. Most of these update state on the UI thread and then
 * post numbered NotificationCenter events. _offset follows the list size, so the next page read
 * starts after the conversations already loaded.
 */
package info.emm.messenger;

import android.util.Log;

import info.emm.messenger.MQ.VYMessage;
import info.emm.messenger.MQ.VYMessage.ChatType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class ChatManager {

	/**
	 * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
	 */
	static volatile ChatManager _Instance = null;

	int _offset = 0;
	int _pagesize = 20;

	ArrayList<VYConversation> conversations = new ArrayList<VYConversation>();
	/**
	 * Keys are inner chat ids, which are the chat id with a "g" prefix for groups or a "u" prefix
	 * otherwise.
	 */
	ConcurrentHashMap<String, VYConversation> map = new ConcurrentHashMap<String, VYConversation>(
			100, 1.0f, 2);
	/**
	 * Holds conversations created by getConversation that are not yet in the list or in map.
	 */
	ConcurrentHashMap<String, VYConversation> tempMap = new ConcurrentHashMap<String, VYConversation>(
			100, 1.0f, 2);

	public static ChatManager getInstance() {
		ChatManager localInstance = _Instance;
		if (localInstance == null) {
			synchronized (ChatManager.class) {
				localInstance = _Instance;
				if (localInstance == null) {
					_Instance = localInstance = new ChatManager();
				}
			}
		}
		return localInstance;
	}

	private ChatManager() {

	}

	private void setOffset(int offset) {
		this._offset = offset;
	}

	public void setChatOptions(int pagesize) {
		this._pagesize = pagesize;
	}

	public void loadAllConversations() {
		Log.d("emm", "offset=" + _offset);
		// Reads the page that starts at the current list size.
		MessagesStorage.getInstance().getDialogs(_offset, _pagesize);
	}

	public void loadMoreConversations() {
		loadAllConversations();
	}

	void processAllConversations(final ArrayList<VYConversation> arr) {
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				conversations.addAll(arr);
				// Re-indexes the whole list, not only the new page, so map always covers every
				// listed conversation.
				for (int i = 0; i < conversations.size(); i++) {
					map.put(conversations.get(i).getInnerChatID(),
							conversations.get(i));
				}
				_offset = conversations.size();
				NotificationCenter.getInstance().postNotificationName(1000);

			}
		});
	}

	public int getCount() {
		return conversations.size();
	}

	public VYConversation getConversationByIndex(int index) {
		// Returns null for any index at or past the count.
		if (index < getCount()) {
			return conversations.get(index);
		}
		return null;
	}

	public VYConversation getConversation(String chatID, ChatType chatType) {

		VYConversation dia;
		String tempChatId = chatID;
		// For example, group chat "42" becomes key "g42" and user chat "42" becomes key "u42".
		if (chatType == ChatType.CHATTYPE_GROUP) {
			tempChatId = "g" + chatID;
		} else {
			tempChatId = "u" + chatID;
		}
		if (map.containsKey(tempChatId)) {
			// A known conversation is moved to the front of the list.
			conversations.remove(map.get(tempChatId));
			conversations.add(0, map.get(tempChatId));
			dia = map.get(tempChatId);
		} else if (tempMap.containsKey(tempChatId)) {
			dia = tempMap.get(tempChatId);
		} else {
			dia = new VYConversation();
			dia.setChatID(chatID, chatType);
			tempMap.put(tempChatId, dia);
		}

		 _offset = conversations.size();
		return dia;
	}

	VYConversation findConversation(String chatID, ChatType chatType) {

		// chatID must already carry its g or u prefix, because it is used as the key unchanged.
		if (map.containsKey(chatID)) {
			return map.get(chatID);
		} else if (tempMap.containsKey(chatID)) {
			VYConversation dia = tempMap.get(chatID);
			map.put(chatID, dia);
			conversations.add(0, dia);

			_offset = conversations.size();
			return dia;
		} else {
			return null;
		}
	}

	VYConversation createConversation(String chatID, ChatType chatType) {

		VYConversation dia = new VYConversation();
		// Keyed by chatID exactly as given, so callers must pass the prefixed id.
		dia.setInnerChatID(chatID, chatType);

		map.put(chatID, dia);
		conversations.add(0, dia);

		_offset = conversations.size();
		return dia;
	}

	public void deleteConversation(VYConversation conversation) {
		// delete db
		MessagesStorage.getInstance().deleteDialogByChatId(
				conversation.getInnerChatID());
	}

	public void deleteConversation(String chatid , boolean isGroup) {
		// delete db
		String tempChatId = chatid;
		if (isGroup) {
			tempChatId = "g" + chatid;
		} else {
			tempChatId = "u" + chatid;
		}
		MessagesStorage.getInstance().deleteDialogByChatId(tempChatId);
	}

	void processDelConversation(final String chatid, final boolean isSuccess) {
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Clears the pending entry too, so a later getConversation builds a fresh
				// conversation.
				tempMap.remove(chatid);
				VYConversation chat = map.get(chatid);
				if (chat != null) {
					int index = conversations.indexOf(chat);
					if (index != -1) {
						conversations.remove(index);
					}
					map.remove(chatid);
					setOffset(conversations.size());

					NotificationCenter.getInstance().postNotificationName(
							1001, isSuccess);
				}

			}
		});
	}

	void processDelMessage(final boolean isSuccess, final long msgid,
			final String chatid) {
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Event 1007 is posted in both branches, so listeners always hear back.
				if (isSuccess && map.get(chatid) != null) {
					VYConversation chat = map.get(chatid);
					for (int i = 0; i < chat.getMessages().size(); i++) {
						if (chat.getMessageByIndex(i).getMsgId() == msgid) {
							chat.getMessages().remove(i);
						}
					}

					if (chat.getMessages().size() == 0) {
						chat.setMessage(null);
					} else {
						// After deletion the newest remaining message becomes the conversation's
						// shown message and is written back to storage.
						chat.setMessage(chat.getMessages().get(
								chat.getMessages().size() - 1));
						MessagesStorage.getInstance().putDialogsAndMessages(
								chat.getMessages().get(
										chat.getMessages().size() - 1));
					}

					NotificationCenter.getInstance().postNotificationName(
							1007, isSuccess);
				} else {
					NotificationCenter.getInstance().postNotificationName(
							1007, isSuccess);
				}

			}
		});
	}

	void processGetMessages(final ArrayList<VYMessage> messages,
			final long firstid, final String chatid) {
		if (messages.size() == 0) {
			return;
		}
		// Reverses the caller's list in place. Unlike the methods above, this runs on the calling
		// thread.
		Collections.reverse(messages);
		VYConversation chat = map.get(chatid);
		if (chat != null) {
			// A firstid of 0 selects the true mode of addMessages. Any other value selects false.
			if (firstid == 0) {
				chat.addMessages(messages, true);
			} else {
				chat.addMessages(messages, false);
			}
		} else {
			Log.d("emm", "chatid=" + chatid);
		}

	}

	void processGetUnReadCount(final int unReadCount) {
		Utilities.RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getInstance().postNotificationName(
						1005,unReadCount);
			}
		});
	}
	void processGetMedias(final ArrayList<VYMessage> messages,final String chatid) {
		VYConversation chat = map.get(chatid);
		// Reverses the caller's list in place before the messages are added.
		Collections.reverse(messages);
		if (chat != null) {
			chat.addImgMessages(messages, false);
		}
	}
	 public void getMediaByChatId(String did , ChatType chatType){
		 // chatType is not used here; did is passed on unchanged.
		 MessagesStorage.getInstance().getMediaByChatId(did);
	 }
	void clear() {
		// Restores the starting page settings so the next load begins from the first page.
		_offset = 0;
		_pagesize = 20;
		conversations.clear();
		map.clear();
		tempMap.clear();
	}

}
