/*
 * Part of the backend stand-in (see ApiServer): the server's state, kept in memory for as long
 * as the server runs.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerState {

    public static final String SESSION_COOKIE = "auth_token";
    public static final String CSRF_COOKIE = "csrftoken";

    /** One account. */
    public static final class User {
        public final String id;
        public String mobile;
        public String nickname;
        public String avatarUrl = "";
        public boolean isDeactivating;

        User(String id, String mobile, String nickname) {
            this.id = id;
            this.mobile = mobile;
            this.nickname = nickname;
        }
    }

    /** What the server saw of one request (for checks from tests and the start command). */
    public static final class RecordedRequest {
        public final String method;
        public final String path;
        public final String userAgent;
        public final String apiVersion;
        public final String csrfToken;
        public final String referer;
        public final Map<String, String> cookies;

        RecordedRequest(String method, String path, String userAgent, String apiVersion,
                        String csrfToken, String referer, Map<String, String> cookies) {
            this.method = method;
            this.path = path;
            this.userAgent = userAgent;
            this.apiVersion = apiVersion;
            this.csrfToken = csrfToken;
            this.referer = referer;
            this.cookies = cookies;
        }
    }

    private final AtomicLong mNextUserId = new AtomicLong(1000);
    private final Map<String, User> mUsers = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<String, String> mAbGroups = new ConcurrentHashMap<>();
    private final java.util.Set<String> mReplacedSessions = ConcurrentHashMap.newKeySet();
    private final List<String> mPageLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<RecordedRequest> mRequests = Collections.synchronizedList(new ArrayList<>());

    public User addUser(String mobile, String nickname) {
        User user = new User(String.valueOf(mNextUserId.incrementAndGet()), mobile, nickname);
        mUsers.put(user.id, user);
        return user;
    }

    public User findUserByMobile(String mobile) {
        for (User user : mUsers.values()) {
            if (mobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    public User getUser(String id) {
        return id == null ? null : mUsers.get(id);
    }

    /**
     * Opens a session for the user; the token is the value of the session cookie. One session per
     * user: the user's earlier sessions are replaced (their requests get 427).
     */
    public String openSession(String userId) {
        for (Map.Entry<String, String> session : mSessions.entrySet()) {
            if (session.getValue().equals(userId)) {
                mSessions.remove(session.getKey());
                mReplacedSessions.add(session.getKey());
            }
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, userId);
        return token;
    }

    /** True for a session replaced by a newer login of the same user. */
    boolean isReplaced(String token) {
        return token != null && mReplacedSessions.contains(token);
    }

    public void closeSession(String token) {
        if (token != null) {
            mSessions.remove(token);
        }
    }

    public String userIdForSession(String token) {
        return token == null ? null : mSessions.get(token);
    }

    /** Assigns this install's group in an A/B experiment. */
    public void setAbGroup(String experiment, String group) {
        mAbGroups.put(experiment, group);
    }

    String getAbGroup(String experiment) {
        return mAbGroups.get(experiment);
    }

    void addPageLog(String json) {
        mPageLogs.add(json);
    }

    public List<String> getPageLogs() {
        synchronized (mPageLogs) {
            return new ArrayList<>(mPageLogs);
        }
    }

    void recordRequest(RecordedRequest request) {
        mRequests.add(request);
    }

    public List<RecordedRequest> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }
}
