package dravetra.safetoken;

import dravetra.crypto.Sha1;
import dravetra.util.Convert;

import java.lang.ref.WeakReference;
import java.math.BigInteger;

public class SafetokenRef {
    
    /** @brief uid organization separator */
    protected static final String ORGANIZATION_SEPARATOR = "/";
    /** @brief uid organization defualt value */
    protected static final String DEFAULT_ORGANIZATION = "default";
    
    private String identifier;
    private String  tokenHash;
    private String  uid;
    private String  organization;    
    private String  duid;
    private String  data;
    private short   version;
    private boolean bindBiometric = false;
    private boolean bindPattern = false;
    private WeakReference<SafetokenStore> ownerRef;
    
    protected SafetokenRef(
        String identifier,
        String duid,
        String data,
        short version,
        boolean bindBiometric,
        boolean bindPattern,
        SafetokenStore owner)
    {        
        this.identifier = identifier;
        this.tokenHash = getTokenHash(identifier);
        
        String[] uidOrgStrings = getUidOrganization(identifier);
        if (uidOrgStrings != null && uidOrgStrings.length == 2) {
            this.uid = uidOrgStrings[0];
            this.organization = uidOrgStrings[1];
        } else {
            this.uid = identifier;
            this.organization = DEFAULT_ORGANIZATION;
        }
        
        this.duid = duid;
        this.data = data;
        this.version = version;
        this.bindBiometric = bindBiometric;
        this.bindPattern = bindPattern;
        ownerRef = new WeakReference<SafetokenStore>(owner);
    }

    /** @brief identifier에서 uid와 organization 값 추출
        @param identifier
        
        @return uid/organization 값의 첫번째 문자열이 uid, 두번째 문자열이 organization
    */
    public static String[] getUidOrganization(String identifier) {

        if (identifier == null)
            return null;
        
        String[] values = null;
        String[] strArr = identifier.split(":");
        if (strArr.length == 2) {
            if (strArr[0].contains(ORGANIZATION_SEPARATOR)) {
                values = strArr[0].split(ORGANIZATION_SEPARATOR);
            } else {
                values = new String[2];
                values[0] = strArr[0];
                values[1] = SafetokenRef.DEFAULT_ORGANIZATION;
            }
        }

        return values;
    }
        
    /**
        @brief identifier에서 token hash 값 추출
        @param identifier
        
        @returns identifier에서 추출해낸 token hash 값, 형식이 맞지 않으면 null
    */
    public String getTokenHash(String identifier) {

        if (identifier == null)
            return null;
        
        String hash = null;
        String[] strArr = identifier.split(":");
        if (strArr.length == 2) {
            hash = strArr[1];
        }

        return hash;
    }
    
    /**
     * @brief Identifier 값과 DUID, Data 값을 이용해 Data 값이 유효한 값인지 비교한다.
        @returns
   */
    public boolean veryfyData() {
        if (duid == null || data == null)
            return true;
        
        String[] strArr = identifier.split(":");
        if (strArr.length != 2)
            return false;
        
        String hashId = null;
        try {
            Sha1 sha1 = new Sha1();
            sha1.update(strArr[0].getBytes());
            sha1.update(duid.getBytes());
            sha1.update(data.getBytes());

            hashId = Convert.hexify(sha1.digest());
            
            if (strArr[1].equals(hashId)) {
                return true;
            }
        }catch (Exception e){
            return false;
        }
        
        return false;
    }
    
    /** @brief identifier 값을 리턴한다 */
    public String identifier() {
        return identifier;
    }
    
    /** @brief token의 hash 값을 리턴한다 */
    public String tokenHash() {
        return tokenHash;
    }
    
    /** @brief uid 값을 리턴한다 */
    public String uid() {
        return uid;
    }
    
    /** @brief organization 값을 리턴한다 */
    public String organization() {
        return organization;
    }
    
    /** @brief duid 값을 리턴한다 */
    public String duid() {
        return duid;
    }
    
    /** @brief data 값을 리턴한다 */
    public String data() {
        return data;
    }
    
    /** @brief token의 version을 리턴한다 */    
    public short version() {
        return version;
    }
    
    /** @brief biometric 인증 사용 여부 값을 리턴한다 */  
    public boolean bindBiometric(){
        return bindBiometric;
    } 
    
    /** @brief pattern 인증 사용 여부 값을 리턴한다 */  
    public boolean bindPattern(){
        return bindPattern;
    } 
    
    /** @brief 서명 수행 중 사용할 복호문의 modulus 값을 리턴한다 */    
    public BigInteger n() {
        return ownerRef.get().getModulus(uid, organization);
    }
    
    protected BigInteger p(byte[] seed) throws SafetokenException {
        return ownerRef.get().getDecryptedP(uid, organization, seed);
    }
    
    protected BigInteger r(byte[] seed) throws SafetokenException {
        return ownerRef.get().getDecryptedR(uid, organization, seed);
    }
}
