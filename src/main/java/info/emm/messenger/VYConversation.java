package info.emm.messenger;

import java.util.ArrayList;

/**
 * Conversation contains one logic chat. Chat might be between single or group.
 * 
 */
public class VYConversation implements Comparable<VYConversation>
{
	private MQ.VYMessage.ChatType chatType;
	private int unReadCount;
	private MQ.VYMessage message;
	private long last_mid;
	private String did;
	private double date;

	public MQ.VYMessage.ChatType getChatType()
	{
		return chatType;
	}

	public int getUnReadCount()
	{
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount)
	{
		this.unReadCount = unReadCount;
	}

	public MQ.VYMessage getMessage()
	{
		return message;
	}

	public void setMessage(MQ.VYMessage message)
	{
		this.message = message;
	}



	ArrayList<MQ.VYMessage> messages = new ArrayList<MQ.VYMessage>();

	ArrayList<MQ.VYMessage> imgMessages = new ArrayList<MQ.VYMessage>();

	/**
	 * Strips the one-letter "g"/"u" prefix that setChatID adds. Throws if did is null.
	 */
	public String getChatID()
	{
		return did.substring(1);
	}

	String getInnerChatID()
	{
		return did;
	}

	void setInnerChatID(String did, MQ.VYMessage.ChatType chatType)
	{
		this.did = did;
		this.chatType = chatType;
	}

	/**
	 * Stores the id with a "g" prefix for groups or "u" otherwise, so one number can name both a
	 * user chat and a group chat.
	 */
	public void setChatID(String chatid, MQ.VYMessage.ChatType chatType)
	{
		this.chatType = chatType;
		did = chatid;
		if (chatType == MQ.VYMessage.ChatType.CHATTYPE_GROUP)
			this.did = "g" + chatid;
		else
			did = "u" + chatid;
	}

	public double getDate()
	{
		return date;
	}

	public void setDate(double date)
	{
		this.date = date;
	}

	public long getLastMid()
	{
		return last_mid;
	}

	public void setLastMid(long last_mid)
	{
		this.last_mid = last_mid;
	}

	public ArrayList<MQ.VYMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public int getImageMessageCount()
	{
		return imgMessages.size();
	}

	/**
	 * Negative indexes are not caught and throw.
	 */
	public MQ.VYMessage getMessageByIndex(int index)
	{
		if (index < getMessageCount())
			return messages.get(index);
		return null;
	}

	public MQ.VYMessage getImageMessageByIndex(int index)
	{
		if (index < getImageMessageCount())
			return imgMessages.get(index);
		return null;
	}

	/**
	 * load messages from DB then notify UI layer<br/>
	 * : messages has impact on message list UI.
	 * 
	 * @param pageSize
	 *            for one page. You can control how many messages you want to
	 *            load each time.
	 */
	public void loadMessages(int pageSize)
	{
		MessagesStorage.getInstance().getMessagesByChatId(did, 0, pageSize);
	}

	/**
	 * load more older messages from DB.
	 * 
	 * @param pageSize
	 *            : how many messages you want to load more.
	 */
	public void loadMoreMessages(int pageSize)
	{
		if (messages.size() > 0)
		{
			MessagesStorage.getInstance().getMessagesByChatId(getInnerChatID(),
					messages.get(0).getMsgId(), pageSize);
		}
		else
		{
			loadMessages(pageSize);
		}
	}

	/**
	 * mark this conversation as read or unread<br/>
	 * : this API has impact on conversation list UI. eg. unread.
	 * 
	 * @param readed
	 */
	public void setReadState(boolean readed)
	{
		if (readed)
		{
			MessagesStorage.getInstance().updateMessageReadState(getInnerChatID(), 1);
			setUnReadCount(0);
		} else
		{
			MessagesStorage.getInstance().updateMessageReadState(getInnerChatID(), 0);
			// Keeps the current count, since the real unread count is not known here.
			setUnReadCount(unReadCount);
		}
	}

	public void updateMessageSendState(long msgID, int sendState)
	{
		MessagesStorage.getInstance().updateMessageSendState(msgID, sendState);
	}

	/**
	 * delete a batch of messages of one chat. <br/>
	 * : has impact on conversaion list UI. eg. last message.
	 * 
	 * @param chatId
	 */
	public void deleteMessagesByChatId(String chatId, boolean isGroup)
	{
		// The parameters are ignored, and this conversation's own id is deleted.
		MessagesStorage.getInstance().deleteMessagesByChatId(did);
	}

	/**
	 * delete a message from a chat. <br/>
	 * : has impact on conversaion list UI.
	 * 
	 * @param msgid
	 */
	public void deleteMessagesByMSGId(long msgid)
	{
		MessagesStorage.getInstance().deleteMessagesByMSGId(msgid, did);
	}

	/**
	 * Newer dates sort first, so the order is descending.
	 */
	@Override
	public int compareTo(VYConversation other)
	{
		if (this.getDate() < other.getDate())
		{
			return 1;
		} else if (this.getDate() == other.getDate())
		{
			return 0;
		} else
		{
			return -1;
		}
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(this.did).hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		// A non-conversation argument throws ClassCastException.
		VYConversation s = (VYConversation) o;
		if (this.did == null ? s.did == null : this.did.equals(s.did))
			return true;
		return false;
	}

	public void getMedias()
	{
		ChatManager.getInstance().getMediaByChatId(did, chatType);
	}

	/**
	 * A sent message with an existing id replaces the earlier copy in place, so status updates
	 * don't duplicate it. Received messages are always appended.
	 */
	void addMessage(MQ.VYMessage MSG)
	{
		if (MSG.getDirect() == MQ.VYMessage.Direct.SEND)
		{
			if (messages.contains(MSG))
				messages.set(messages.indexOf(MSG), MSG);
			else
				messages.add(MSG);
		} else
		{
			messages.add(MSG);
		}

	}

	/**
	 * Older pages are put in front, and the change is posted on the UI thread so the lists are
	 * only touched there.
	 */
	void addMessages(final ArrayList<MQ.VYMessage> msgs, final boolean bClear)
	{
		Utilities.RunOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (bClear)
					messages.clear();
				messages.addAll(0, msgs);
				NotificationCenter.getInstance().postNotificationName(1003);
			}
		});

	}

	void addImgMessages(final ArrayList<MQ.VYMessage> msgs, boolean bClear)
	{
		Utilities.RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Always clears, whatever bClear is.
				imgMessages.clear();
				imgMessages.addAll(0, msgs);
				NotificationCenter.getInstance().postNotificationName(1006);
			}
		});

	}
}
