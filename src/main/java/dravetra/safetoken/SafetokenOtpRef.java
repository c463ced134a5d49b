package dravetra.safetoken;

/** @brief OTP 생성시 필요한 토큰의 참조 */
public class SafetokenOtpRef {

    private SafetokenRef tokenRef;
    private String qualifiedName;
    
    public SafetokenOtpRef(SafetokenRef tokenRef, String qualifiedName) {
        this.tokenRef = tokenRef;
        this.qualifiedName = qualifiedName;
    }
    
    public SafetokenRef getTokenRef() {
        return tokenRef;
    }
    
    public String getQualifiedName() {
        return qualifiedName;
    }
    
    public String identifier() {
        return tokenRef.identifier();
    }

    /** @brief 유저 아이디를 리턴한다 */
    public String uid() {
        return tokenRef.uid();
    }
        
    /** @brief organization을 리턴한다 */    
    public String organization() {
        return tokenRef.organization();
    }
            
    /** @brief DUID를 리턴한다 */
    public String duid() {
        return tokenRef.duid();
    }
    
    /** @brief data 값을 리턴한다 */
    public String data() {
        return tokenRef.data();
    }
    
    /** @brief otp token의 version을 리턴한다 */
    public short version() {
        return tokenRef.version();
    }
}
