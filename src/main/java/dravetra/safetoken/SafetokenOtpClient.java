package dravetra.safetoken;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** @brief OTP 관리를 위한 클라이언트 */
public class SafetokenOtpClient implements SafetokenClientInterface {
    
    private static final String TOKEN_DIR_NAME = ".x8otp";
    private static final String STORE_NAME = "OTP2U";
    private static final byte[] TOKEN_CLIENT_ID = { 0x6f,0x74,0x70,0x2e,0x74,0x6f,0x6b,0x65,0x6e,0x2e,0x76,0x65,0x6e,0x64,0x6f,0x72,0x2e,0x65,0x78,0x61,0x6d,0x70,0x6c,0x65 };
    private static final byte[] OTP_CLIENT_ID = { 0x75,0x75,0x69,0x64,0x2e,0x6f,0x74,0x70,0x2e,0x74,0x6f,0x6b,0x65,0x6e,0x2e,0x76,0x65,0x6e,0x64,0x6f,0x72,0x2e,0x65,0x78,0x61,0x6d,0x70,0x6c,0x65 };
    private static SafetokenOtpClient instance;
    private Context context;
    private KeyWrapper store;

    protected SafetokenOtpClient(Context context) {
        this.context = context;
    }

    /** @brief OTP 클라이언트 인스턴스 생성

        @param context context 인스턴스(Activity) 
        @returns 유일한 OTP 클라이언트 인스턴스를 리턴한다.
    */
    public static synchronized SafetokenOtpClient getInstance(Context context) {
        if (instance == null) {
            instance = new SafetokenOtpClient(context);
            if (!instance.init())
                instance = null;
        }
        return instance;
    }

    protected boolean init() {        
        String dir = context.getFilesDir().toString() + File.separator +TOKEN_DIR_NAME;
        this.store = new KeyWrapper(context, dir, STORE_NAME, new String(OTP_CLIENT_ID));
        // ensure uuid
        if (!store.hasKey()) {
            try { store.createKey(); } catch (SafetokenException ex) { return false; }
        }
        return true;
    }
    
    private String getStoreKey() throws SafetokenException {
        return store.loadUuid().toString();
    }

    /** @brief 유저 아이디 목록을 구한다.
        
        @returns 유저아이디 목록
    */
    public List<String> getQualifiedNameList() {
        String path = context.getFilesDir().toString() + File.separator + TOKEN_DIR_NAME;        
        File dir = new File(path);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String fp = dir.getAbsolutePath() + File.separator + name;
                File file = new File(fp);
                return file.isDirectory();
            }
        };
        String[] names = dir.list(filter);
        if (names == null) {
            return new ArrayList<String>();
        }
        return Arrays.asList(names);
    }
    
    protected SafetokenClient getTokenClient(String qualifiedName) throws SafetokenException {
        if (qualifiedName == null) {
            throw new SafetokenException("qualifiedName can't null");
        }
        String dir = String.format("%s%s%s", TOKEN_DIR_NAME, File.separator, qualifiedName);
        FileSafetokenStore store = new FileSafetokenStore(context, dir);
        // each qualified name keeps its UUID under a device key of its own
        return new SafetokenClient(context, store, new String(TOKEN_CLIENT_ID) + File.separator + qualifiedName);
    }
    
    /**
        @brief 서버 토큰 정보를 토큰 저장소에 저장한다.
        
        @param em 토큰 페이로드 문자열 
        @param qualifiedName 저장할 토큰의 유저아이디
    */
    public synchronized void storeTokenWithQualifiedName(String em, String qualifiedName)
        throws SafetokenException
    {
        getTokenClient(qualifiedName).storeToken(em, getStoreKey());
    }
    
    /** 
        @brief 주어진 uid를 가진 OTP 토큰이 존재하면 true를, 없으면 false를 리턴
        @param uid
        @param organization
        @param qualifiedName uid of SafetokenClient 
    */
    public boolean isExistToken(String uid, String organization, String qualifiedName) {
        try {
            if (!getTokenClient(qualifiedName).isExistToken(uid, organization)) {
                return false;
            } else {
                return true;
            }
        } catch(SafetokenException ex) {
            return false;
        }
    }
    
    /**
        @brief 저장소에 저장한 속성을 이용해서 토큰을 구한다.
        
        @param uid
        @param organization
        @param qualifiedName 토큰을 가지고 지종 SafetokenClient의 uid
        @returns 성공시 SafetokenOtpRef, 실패시 null
    */
    public SafetokenOtpRef getOtpToken(String uid, String organization, String qualifiedName) {
        try {
            SafetokenRef tokenRef = getTokenClient(qualifiedName).getToken(uid,organization);
            if (tokenRef == null) {
                return null;
            }
            return new SafetokenOtpRef(tokenRef,qualifiedName);
        } catch(SafetokenException ex) {
            return null;
        }
    }
    
    /** @brief 토큰을 삭제한다.
        
        @param uid
        @param organization
        @param qualifiedName 삭제할 토큰의 SafetokenClient uid
    */
    public boolean removeToken(String uid, String organization, String qualifiedName) {
        try {
            SafetokenClient client = getTokenClient(qualifiedName);
            if (!client.isExistToken(uid,organization)) {
                return true;
            }
            return client.removeToken(uid,organization);
        } catch(SafetokenException ex) {
            return false;
        }
    }
    
    /** @brief 인자로 받은 organization 이름을 가지는 토큰의 조건에 해당하는 토큰 목록을 구한다.
        
        @param organization
        @param qualifiedName 지정할 SafetokenClient uid
        @returns 토큰 목록, 실패시 그때까지 구한 목록
    */
    public List<SafetokenOtpRef> getOtpTokenList(String organization, String qualifiedName) {
        ArrayList<SafetokenOtpRef> otpTokens = new ArrayList<SafetokenOtpRef>();
        try {
            SafetokenClient client = getTokenClient(qualifiedName);
            List<String> uids = client.getUidList(organization);
            for (String uid: uids) {
                SafetokenRef tokenRef = client.getToken(uid,organization);
                otpTokens.add(new SafetokenOtpRef(tokenRef,qualifiedName));
            }
        } catch(SafetokenException ex) {
            return otpTokens;
        }
        return otpTokens;
    }
    
    /**
        @brief 저장소에 저장된 토큰을 SafetokenClient 구별하여 구한다.
        
        @param qualifiedName 토큰을 구할 SafetokenClient의 uid
        @returns 토큰 목록, 실패시 그때까지 구한 목록
    */
    public List<SafetokenOtpRef> getOtpTokenList(String qualifiedName) {
        ArrayList<SafetokenOtpRef> otpTokens = new ArrayList<SafetokenOtpRef>();
        try {
            SafetokenClient client = getTokenClient(qualifiedName);
            for (String org: client.getOrganizationList()) {
                otpTokens.addAll(getOtpTokenList(org,qualifiedName));
            }
        } catch(SafetokenException ex) {
            return otpTokens;
        }
        return otpTokens;
    }
    
    /**
        @brief 저장소에 저장된 토큰을 모두 구한다.
        
        @returns 토큰 목록
    */
    public List<SafetokenOtpRef> getOtpTokenList() {
        ArrayList<SafetokenOtpRef> otpTokens = new ArrayList<SafetokenOtpRef>();
        List<String> qualifiedNameList = getQualifiedNameList();
        for (String qn: qualifiedNameList) {
            otpTokens.addAll(getOtpTokenList(qn));
        }
        return otpTokens;
    }
    
    /**
        @brief 서명을 수행한다.
        
        @param ref 서명을 수행할 SafetokenRef
        @param passwd 패스워드
        @param message 서명할 원본메세지
        @param qualifiedName SafetokenRef를 가지고있는 토큰의 SafetokenClient uid
        @returns 서명결과
    */
    public SafetokenProof sign(
        SafetokenRef ref,
        String passwd,
        byte[] message,
        String qualifiedName) throws SafetokenException
    {
        return getTokenClient(qualifiedName).sign(ref, passwd, getStoreKey(), message);
    }    
    
    /**
        @brief OTP 분기를 위한 sign
     */
    public SafetokenProof sign(
        SafetokenRef ref,
        String passwd,
        String qualifiedName) throws SafetokenException
    {
        return getTokenClient(qualifiedName).sign(ref, passwd, getStoreKey());
    }
    
    /**
        This function is not available. 
        @brief OTP 토큰에서는 지원하지 않음. 항상 false.
    */
    @Override
    public boolean isExistToken(SafetokenRef ref) {
        return false;
    }
    
    /**
        This function is not available.
        @brief OTP 토큰에서는 지원하지 않음. 항상 false.
    */
    @Override
    public boolean removeToken(SafetokenRef ref) {
        return false;
    }
        
    /**
        This function is not available. 사용하지 않음.
        @brief OTP 사용에서는 지원되지 않음. 항상 예외를 던진다.
        @param em 토큰 페이로드 문자열
        @param qualifiedName 토큰 저장소에 등록할 키 이름
    */
    @Override
    public void storeToken(String em, String qualifiedName) throws SafetokenException {
        throw new SafetokenException("This function is not available");
    }
    
    /**
        This function is not available.
        @brief OTP에서는 사용되지 않음. 항상 예외를 던진다.
     */
    @Override
    public SafetokenProof sign(
        SafetokenRef ref,
        String passwd,
        String qualifiedName,
        byte[] message) throws SafetokenException
    {
        throw new SafetokenException("This function is not available");
    }
    
    /**
        This function is not available.
     */
    @Override
    public boolean storeBiometricCredential(SafetokenRef ref, byte[] key) throws SafetokenException {
        throw new SafetokenException("This function is not available");
    }
    
    /**
        This function is not available.
     */
    @Override
    public byte[] loadBiometricCredential(SafetokenRef ref) throws SafetokenException {
        throw new SafetokenException("This function is not available");
    }
    
    /**
        This function is not available.
     */
    @Override
    public boolean removeBiometricCredential(SafetokenRef ref) {
        return false;
    }
    
    /**
        This function is not available.
     */
    @Override
    public boolean storePatternCredential(SafetokenRef ref, byte[] key) throws SafetokenException {
        throw new SafetokenException("This function is not available");
    }
    
    /**
        This function is not available.
     */
    @Override
    public byte[] loadPatternCredential(SafetokenRef ref) throws SafetokenException {
        throw new SafetokenException("This function is not available");
    }
        
    /**
        This function is not available.
     */
    @Override
    public boolean removePatternCredential(SafetokenRef ref) {
        return false;
    }
}
