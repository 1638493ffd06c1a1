/*
 * Defines the chat message model and its binary stream form. A VYMessage carries sender,
 * recipient, time, kind, direction, delivery and read state, and progress, plus one body: text,
 * voice, image, generic file or command. Each serializable class writes its constructor tag first
 * and then its fields through AbsSerializedData. Its readParams reads the same fields in the same
 * order without the tag, which the caller has already consumed. TLClassStore maps tags back to
 * classes, so VYMessage.readParams reads the body's tag and lets the store rebuild the right body
 * subclass.
 */
package info.emm.messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class MQ {

    /**
     * Common base that lets VYMessage hold and serialize any body kind; it adds nothing to
     * TLObject.
     */
    public static class VYMessageBody extends TLObject {

    }

    public static class textMessageBody extends VYMessageBody {
        /**
         * Tag written ahead of the text. TLClassStore registers it so that reading this value back
         * dispatches to this class's readParams.
         */
        public static int constructor = -218397920;
        private String _message = "";

        public String getMessage() {
            return _message;
        }

        /**
         * TLClassStore creates bodies through the no-argument constructor before calling
         * readParams, so this constructor has to stay.
         */
        public textMessageBody() {

        }

        public textMessageBody(String msg) {
            _message = msg;
        }

        /**
         * Reads only the text, because the dispatcher has already read the tag.
         */
        public void readParams(AbsSerializedData stream) {
            _message = stream.readString();
        }

        public void serializeToStream(AbsSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(_message);
        }
    }
    
    /**
     * Identity is the message id alone (see equals and hashCode). The remaining fields are state
     * that the factories, setters and readParams fill in.
     */
    public static class VYMessage extends TLObject {
        public static int constructor = -218397927;

        /**
         * These are the fields that can be null. The body stays null until addBody, and
         * out-of-range codes read from a stream decode to null.
         */
        public boolean isValid() {
            if (getBody() != null && getType() != null
                    && getChatType() != null)
                return true;
            return false;
        }

        /**
         * Constant order is part of the stored format: serializeToStream writes ordinal(), and
         * this switch maps the same numbers back. Reordering the constants without changing the
         * switch would misread existing data.
         */
        public static enum Type {
            TEXT, VOICE, IMAGE, DOCUMENT, CMD;
            /**
             * Unknown codes give null instead of throwing; for example, 5 returns null.
             */
            public static Type valueOf(int value) {
                switch (value) {
                    case 0:
                        return TEXT;
                    case 1:
                        return VOICE;
                    case 2:
                        return IMAGE;
                    case 3:
                        return DOCUMENT;
                    case 4:
                        return CMD;
                    default:
                        return null;
                }
            };
        };

        /**
         * Same ordinal contract as Type: 0, 1 and 2 map in declaration order, and anything else
         * gives null.
         */
        public static enum Status {
            INPROGRESS, SUCCESS, FAILED;
            public static Status valueOf(int value) {
                switch (value) {
                    case 0:
                        return INPROGRESS;
                    case 1:
                        return SUCCESS;
                    case 2:
                        return FAILED;
                    default:
                        return null;
                }
            };
        };

        /**
         * Same ordinal contract: 0 is RECEIVE, 1 is SEND, and anything else gives null.
         */
        public static enum Direct {
            RECEIVE, SEND;
            public static Direct valueOf(int value) {
                switch (value) {
                    case 0:
                        return RECEIVE;
                    case 1:
                        return SEND;
                    default:
                        return null;
                }
            };
        };

        /**
         * Same ordinal contract: 0 is single, 1 is group, and anything else gives null.
         */
        public static enum ChatType {
            CHATTYPE_SINGLE, CHATTYPE_GROUP;
            public static ChatType valueOf(int value) {
                switch (value) {
                    case 0:
                        return CHATTYPE_SINGLE;
                    case 1:
                        return CHATTYPE_GROUP;
                    default:
                        return null;
                }
            };
        };
        /**
         * Stays null until addBody or readParams sets it, and serializeToStream requires it to be
         * set.
         */
        private VYMessageBody _body = null;
        private long _msgID;
        String temp_fromid = IMClient.getInstance().getAccount();
        /**
         * Defaults to the current IMClient account at construction. This also happens when
         * TLClassStore creates an instance, just before readParams overwrites the value.
         */
        private String _fromid = IMClient.getInstance().getAccount();
        private String _toid = "0";
        /**
         * Remains 0 unless createSendMessage, setMsgTime or readParams sets it.
         */
        private double _msgtime = 0;
        private Type _type = Type.TEXT;
        private ChatType _chattype = ChatType.CHATTYPE_SINGLE;
        private Direct _direct = Direct.SEND;
        private boolean _isDelivered = false;
        private Status _status = Status.INPROGRESS;
        private boolean _isUnread = false;
        private boolean _isListened = false;
        /**
         * Stored and serialized as a plain int; nothing here bounds its range.
         */
        private int _progress = 0;

        public boolean isListened() {
            return _isListened;
        }

        /**
         * Persists the flag at once through MessagesStorage, keyed by this message's id, so the id
         * has to be final before this is called.
         */
        void setListened(boolean listened) {
            this._isListened = listened;
            MessagesStorage.getInstance().updateMessageListenByMid(this.getMsgId(),this);
        }

        private static String getUUID() {
            return UUID.randomUUID().toString();
        }

        void setProgress(int progress) {
            _progress = progress;
        }

        public int getProgress() {
            return _progress;
        }

        /**
         * Outgoing message with a fresh locally generated id and the current time. The caller
         * still adds the body and sets the recipient and, for groups, the chat type.
         */
        public static VYMessage createSendMessage(Type msgtype) {
            VYMessage message = new VYMessage();
            message._type = msgtype;
            message._direct = Direct.SEND;
            message._isDelivered = false;// 消息发送出去已经服务器已经收到标识
            message._status = Status.INPROGRESS;
            message._msgID = Utilities.generateMessageId();
            message._isUnread = false;// 消息被阅读
            message._msgtime = Utilities.getCurrentTime();
            return message;
        }

        /**
         * An incoming message counts as delivered, successful and unread at once. Its time stays 0
         * and its id is locally generated, unless the caller replaces them.
         */
        public static VYMessage createReceiveMessage(Type msgtype) {
            VYMessage message = new VYMessage();
            message._type = msgtype;
            message._direct = Direct.RECEIVE;// 消息方向,现在都是接收
            message._isDelivered = true;// 消息发送出去已经服务器已经收到标识
            message._status = Status.SUCCESS;
            message._msgID = Utilities.generateMessageId();
            message._isUnread = true;// 消息未读
            return message;
        }

        public void setChatType(ChatType type) {
            _chattype = type;
        }

        public ChatType getChatType() {
            return _chattype;
        }

        /**
         * Replaces any earlier body, since a message holds exactly one.
         */
        public void addBody(VYMessageBody msgbody) {
            _body = msgbody;
        }

        public VYMessageBody getBody() {
            return _body;
        }

        public String getFrom() {
            return _fromid;
        }

        public void setFrom(String from) {
            this._fromid = from;
        }

        public void setMsgId(long msgId) {
            _msgID = msgId;
        }

        public long getMsgId() {
            return _msgID;
        }

        public void setMsgTime(double msgTime) {
            _msgtime = msgTime;
        }

        public double getMsgTime() {
            return _msgtime;
        }

        public void setTo(String toid) {
            this._toid = toid;
        }

        public String getTo() {
            return _toid;
        }

        public Type getType() {
            return _type;
        }

        public void setDelivered(boolean isDelivered) {
            this._isDelivered = isDelivered;
        }

        public boolean isDelivered() {
            return this._isDelivered;
        }

        public void setUnread(boolean unread) {
            _isUnread = unread;
        }

        public boolean isUnread() {
            return _isUnread;
        }

        public Direct getDirect() {

            return this._direct;
        }

        public void setDirect(Direct dir) {
            _direct = dir;
        }

        public Status getStatus() {
            return _status;
        }

        public void setStatus(Status state) {
            _status = state;
        }

        /**
         * Names the attachment after the message id: an IMAGE with id 123 gives "123.jpg", and a
         * VOICE message gives "123.m4a". DOCUMENT, TEXT and CMD all end up returning an empty
         * string.
         */
        public String getAttachFileName() {
            if (this.getType() == Type.IMAGE) {
                return String.valueOf(this.getMsgId()) + ".jpg";
            } else if (this.getType() == Type.VOICE) {
                return String.valueOf(this.getMsgId()) + ".m4a";
            } else if (this.getType() == Type.DOCUMENT) {
            }
            return "";
        }

        /**
         * Read order must mirror serializeToStream exactly. Each enum comes back through its int
         * valueOf, so an unknown code leaves that field null.
         */
        public void readParams(AbsSerializedData stream) {
            _msgID = stream.readInt64();
            _fromid = stream.readString();
            _toid = stream.readString();
            _msgtime = stream.readDouble();
            _type = Type.valueOf(stream.readInt32());
            _chattype = ChatType.valueOf(stream.readInt32());
            _direct = Direct.valueOf(stream.readInt32());
            _isDelivered = stream.readBool();
            _status = Status.valueOf(stream.readInt32());
            _isUnread = stream.readBool();
            _isListened = stream.readBool();
            _progress = stream.readInt32();

            // The body's own tag follows the header fields. Passing it to TLClassStore selects the
            // body class, and on an unknown tag or a read failure the store returns null, leaving
            // _body null and isValid false.
            _body = (VYMessageBody) TLClassStore.Instance().TLdeserialize(
                    stream, stream.readInt32());
        }

        public void serializeToStream(AbsSerializedData stream) {
            // Writes the header in the order readParams expects, then the body, which writes its
            // own tag before its fields.
            stream.writeInt32(constructor);
            stream.writeInt64(_msgID);
            stream.writeString(_fromid);
            stream.writeString(_toid);
            stream.writeDouble(_msgtime);
            stream.writeInt32(_type.ordinal());
            stream.writeInt32(_chattype.ordinal());
            stream.writeInt32(_direct.ordinal());
            stream.writeBool(_isDelivered);
            stream.writeInt32(_status.ordinal());
            stream.writeBool(_isUnread);
            stream.writeBool(_isListened);
            stream.writeInt32(_progress);
            _body.serializeToStream(stream);

        }

        /**
         * Derived from the id's decimal string, so it agrees with equals, which compares ids only.
         */
        @Override
        public int hashCode()
        {
            return String.valueOf(this._msgID).hashCode();
        }

        /**
         * Two messages with the same id are equal whatever their other fields hold, so list
         * lookups such as contains and indexOf find a message by id.
         */
        @Override
        public boolean equals(Object o)
        {
            VYMessage s = (VYMessage) o;
            if (this._msgID == s._msgID
                    )
                return true;
            return false;
        }
    }
    
    /**
     * Body holding one command string in action, serialized as its tag followed by that string.
     */
    public static class cmdMessageBody extends VYMessageBody {
        public static int constructor = -218397915;
        public String action = "";

        /**
         * Kept for TLClassStore, which instantiates bodies through the no-argument constructor.
         */
        public cmdMessageBody() {

        }

        public cmdMessageBody(String cmd) {

            this.action = cmd;
        }

        public void readParams(AbsSerializedData stream) {
            action = stream.readString();

        }

        public void serializeToStream(AbsSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(action);
        }
    }

    static class PhotoSize {
        public String filename;
        public int w;
        public int h;
        public int size;
        public byte[] bytes;
        public String localurl;

    }

    /**
     * Generic list holder. TLClassStore fills objects either with raw 32-bit ints read from the
     * stream or through a request's parseVector.
     */
    static class Vector extends TLObject {
        public static int constructor = 0x1cb5c415;
        public ArrayList<Object> objects = new ArrayList<>();
    }

    /**
     * Adds no fields of its own; imageMessageBody extends it, while voiceMessageBody derives
     * straight from VYMessageBody.
     */
    public static class FileMessageBody extends VYMessageBody {

    }

    public static class NormalFileMessageBody extends FileMessageBody {

        public static int constructor = -218397917;  //文件类型
        private String _fileName = "";
        private String _remoteUrl = "";
        private String _localUrl = "";
        private long _fileSize;

        public String getFileName() {
            return _fileName;
        }

        public void setFileName(String fileName) {
            _fileName = fileName;
        }

        public String getRemoteUrl() {
            return _remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            _remoteUrl = remoteUrl;
        }

        public String getLocalUrl() {
            return _localUrl;
        }

        public void setLocalUrl(String localUrl) {
            _localUrl = localUrl;
        }

        public NormalFileMessageBody() {

        }

        /**
         * Takes size, name and absolute path from the local file, while the remote URL stays empty
         * until set. File.length() returns 0 for a file that does not exist.
         */
        public NormalFileMessageBody(File file) {
            this.setFileSize(file.length());
            this.setFileName(file.getName());
            this.setLocalUrl(file.getAbsolutePath());
        }

        public long getFileSize() {
            return _fileSize;
        }

        public void setFileSize(long filesize) {
            _fileSize = filesize;
        }

        /**
         * Reads name, remote URL, local URL and then size, matching serializeToStream.
         */
        public void readParams(AbsSerializedData stream) {
            _fileName = stream.readString();
            _remoteUrl = stream.readString();
            _localUrl = stream.readString();
            _fileSize = stream.readInt64();
        }

        public void serializeToStream(AbsSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(_fileName);
            stream.writeString(_remoteUrl);
            stream.writeString(_localUrl);
            stream.writeInt64(_fileSize);
        }

    }

    public static class voiceMessageBody extends VYMessageBody {
        public static int constructor = -218397919;  //语音类型
        private String _fileName = "";
        public int _duration = 0;
        private String _path = "";

        public void setFileName(String fileName) {
            _fileName = fileName;
        }

        public String getFileName() {
            return _fileName;
        }

        public void setDuration(int duration) {
            _duration = duration;
        }

        public int getDuration() {
            return _duration;
        }

        /**
         * Joins the system directory with the stored file name, so directory "dir" and name
         * "a.m4a" give "dir/a.m4a".
         */
        public String getFullPath() {
            return Utilities.getSystemDir().getAbsolutePath() + "/"
                    + getFileName();
        }

        /**
         * Reads name, duration and then path, matching serializeToStream.
         */
        public void readParams(AbsSerializedData stream) {
            _fileName = stream.readString();
            _duration = stream.readInt32();
            _path = stream.readString();
        }

        public void serializeToStream(AbsSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(_fileName);
            stream.writeInt32(_duration);
            stream.writeString(_path);
        }

    }

    /**
     * Image body holding the full image's size and dimensions, the thumbnail's own size,
     * dimensions, name and URL, and whether the original image is sent.
     */
    public static class imageMessageBody extends FileMessageBody {

        public static int constructor = -218397916;

        private String _fileName = "";
        private String _remoteUrl = "";
        private String _localUrl = "";

        private long _fileSize;
        private int _height;
        private int _width;
        private long _thumbnailFileSize;
        private int _thumbnailHeight;
        private int _thumbnailWidth;
        private String _thumbnailFileName = "";
        private String _thumbnailUrl = "";
        private boolean _isOriginalImage;

        public String getFileName() {
            return _fileName;
        }

        public void setFileName(String fileName) {
            _fileName = fileName;
        }

        public String getRemoteUrl() {
            return _remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            _remoteUrl = remoteUrl;
        }

        public String getLocalUrl() {
            return _localUrl;
        }

        public void setLocalUrl(String localUrl) {
            _localUrl = localUrl;
        }

        public imageMessageBody() {

        }

        /**
         * Fills the same three fields as the file body; the dimensions and thumbnail fields stay 0
         * or empty until their setters are called.
         */
        public imageMessageBody(File file) {
            this.setFileSize(file.length());
            this.setFileName(file.getName());
            this.setLocalUrl(file.getAbsolutePath());
        }

        public long getFileSize() {
            return _fileSize;
        }

        public void setFileSize(long filesize) {
            _fileSize = filesize;
        }

        public int getHeight() {
            return _height;
        }

        public void setHeight(int h) {
            _height = h;
        }

        public int getWidth() {
            return _width;
        }

        public void setWidth(int w) {
            _width = w;
        }

        public long getThumbnailFileSize() {
            return _thumbnailFileSize;
        }

        public String getThumbnailFileName() {
            return _thumbnailFileName;
        }

        public void setThumbnailFileName(String thumbnailFileName) {
            _thumbnailFileName = thumbnailFileName;
        }

        public void setThumbnailFileSize(long thumbnailFileSize) {
            this._thumbnailFileSize = thumbnailFileSize;
        }

        public int getThumbnailHeight() {
            return _thumbnailHeight;
        }

        public void setThumbnailHeight(int thumbnailHeight) {
            this._thumbnailHeight = thumbnailHeight;
        }

        public int getThumbnailWidth() {
            return _thumbnailWidth;
        }

        public void setThumbnailWidth(int thumbnailWidth) {
            this._thumbnailWidth = thumbnailWidth;
        }

        public String getThumbnailUrl() {
            return _thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this._thumbnailUrl = thumbnailUrl;
        }

        public boolean isSendOriginalImage() {
            return _isOriginalImage;
        }

        public void setSendOriginalImage(boolean isOriginalImage) {
            this._isOriginalImage = isOriginalImage;
        }

        /**
         * Stream order differs from declaration order: sizes and dimensions come first, then the
         * thumbnail strings and original-image flag, with the URLs and file name last. It must
         * stay in step with serializeToStream.
         */
        public void readParams(AbsSerializedData stream) {
            _fileSize = stream.readInt64();
            _height = stream.readInt32();
            _width = stream.readInt32();
            _thumbnailFileSize = stream.readInt64();
            _thumbnailHeight = stream.readInt32();
            _thumbnailWidth = stream.readInt32();
            _thumbnailFileName = stream.readString();
            _thumbnailUrl = stream.readString();
            _isOriginalImage = stream.readBool();
            _remoteUrl = stream.readString();
            _localUrl = stream.readString();
            _fileName = stream.readString();

        }

        public void serializeToStream(AbsSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(_fileSize);
            stream.writeInt32(_height);
            stream.writeInt32(_width);
            stream.writeInt64(_thumbnailFileSize);
            stream.writeInt32(_thumbnailHeight);
            stream.writeInt32(_thumbnailWidth);
            stream.writeString(_thumbnailFileName);
            stream.writeString(_thumbnailUrl);
            stream.writeBool(_isOriginalImage);
            stream.writeString(_remoteUrl);
            stream.writeString(_localUrl);
            stream.writeString(_fileName);
        }

    }
}
