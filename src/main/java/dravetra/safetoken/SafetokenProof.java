/*
 * Holds the parts of a signed proof and turns them into a hex string of length-prefixed fields, or
 * parses such a string back into the same fields. A proof is built either by a field constructor
 * plus setters or by parsing a string. The signature must be set before toString runs.
 * getOtpNumber reads only the signature, feeding it as the HMAC-SHA1 key and truncating the digest
 * to a decimal code. verifyOtpNumber regenerates that code and compares it as a string.
 */
package dravetra.safetoken;

import dravetra.crypto.HmacSha1;
import dravetra.util.Arrays;
import dravetra.util.Convert;
import dravetra.util.Format;

import java.io.ByteArrayOutputStream;

public class SafetokenProof {
    private byte[] identifier = null;   ///<< 전자 서명에 포함되는 정보
    private byte[] random = null;       ///<< 전자 서명에 포함되는 random 값
    private byte[] message = null;      ///<< 전자 서명에 포함되는 서명 원문
    private byte[] signature = null;    ///<< signature
    /**
     * Optional trailing bytes; in the packet they are stored XORed with the leading bytes of the
     * signature.
     */
    private byte[] remainder = null;
    /**
     * Written to the packet as two bytes, high byte first.
     */
    private short version = 0;               ///<< version
    
    /**
     *   패킷 구성 (hex 문자열로 표현)
     *
     *   1byte len(identifier) | identifier
     *   1byte len(message)    | message
     *   1byte len(random)     | random
     *   1byte len(signature)-64 | signature
     *   1byte len(remainder)-64 | remainder XOR signature   (remainder 없음: 0x01 0x00)
     *   2byte version
     */
    
    public SafetokenProof() {
    }
    
    /**
     * The signature starts as null and must be supplied through signature(byte[]) before toString,
     * which reads its length.
     */
    public SafetokenProof(byte[] identifier, byte[] random, byte[] message, short version) {
        this.identifier = identifier;
        this.random = random;
        this.message = message;
        this.signature = null;
        this.remainder = null;
        this.version = version;
    }

    public SafetokenProof(byte[] identifier, byte[] random, byte[] message, byte[] remainder, short version) {
        this.identifier = identifier;
        this.random = random;
        this.message = message;
        this.signature = null;
        this.remainder = remainder;
        this.version = version;
    }
    
    /**
     * Delegates to fromString, so a null or malformed string makes the constructor throw
     * SafetokenException.
     */
    public SafetokenProof(String strProof) throws SafetokenException {
        fromString(strProof);
    }

    /**
     * These accessors hand out and store the array reference itself, so a caller's later edits to
     * the array change this proof.
     */
    public byte[] identifier() {
        return this.identifier;
    }
    
    public byte[] identifier(byte[] identifier) {
        this.identifier = identifier;
        return this.identifier;
    }

    public byte[] random() {
        return this.random;
    }
    
    public byte[] random(byte[] random) {
        this.random = random;
        return this.random;
    }

    public byte[] message() {
        return this.message;
    }
    
    public byte[] message(byte[] message) {
        this.message = message;
        return this.message;
    }

    public byte[] signature() {
        return this.signature;
    }
    
    public byte[] signature(byte[] signature) {
        this.signature = signature;
        return this.signature;
    }

    public byte[] remainder() {
        return this.remainder;
    }
    
    public byte[] remainder(byte[] remainder) {
        this.remainder = remainder;
        return this.remainder;
    }

    public short version() {
        return this.version;
    }
    
    public short version(short version) {
        this.version = version;
        return this.version;
    }

    /**
        @brief TokenProof 객체를 문자열 형태로 표현하여 저장한다.
    */
    @Override
    public String toString() {
        // Requires identifier, message, random and signature to be non-null; only remainder may be
        // null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Each length prefix is one byte keeping only the low 8 bits, so identifier, message
            // and random must be at most 255 bytes to parse back intact.
            baos.write(((this.identifier.length) & 0xff));
            baos.write(this.identifier, 0, this.identifier.length);
            baos.write(((this.message.length) & 0xff));
            baos.write(this.message, 0, this.message.length);
            baos.write(((this.random.length) & 0xff));
            baos.write(this.random, 0, this.random.length);
            // The signature length is stored minus 64, so 64 to 319 bytes fit; a 128-byte
            // signature writes 0x40, and fromString adds the 64 back.
            baos.write(((this.signature.length - 64) & 0xff));
            baos.write(this.signature, 0, this.signature.length);
            
            if (this.remainder != null && this.remainder.length != 0) {
                // A remainder over 256 bytes is not written at all; the marker 0x01 0x01 is read
                // back by fromString as the one-byte remainder {0x01}.
                if (this.remainder.length > 256){
                    baos.write(0x01);
                    baos.write(0x01);
                } else {
                    // A 100-byte remainder writes length byte 36; bytes overlapping the signature
                    // are XORed with it and any further bytes go out raw, and parsing XORs again
                    // to restore them.
                    baos.write(((this.remainder.length-64) & 0xff));
                    for (int i=0; i<this.remainder.length; i++) {
                        if (i<this.signature.length) {
                            baos.write((this.remainder[i]^this.signature[i])&0xff);
                        } else {
                            baos.write(this.remainder[i]&0xff);
                        }
                    }
                }
            } else {
                // With no remainder, a length byte of 1 and one zero byte are written; fromString
                // reads this back as the one-byte array {0x00}, not null.
                baos.write(0x01);        
                baos.write(0x00);
            }
            
            baos.write((this.version >> 8) & 0xff);
            baos.write((this.version >> 0) & 0xff);
            
            return Convert.hexify(baos.toByteArray());
        } finally {
            try { baos.close(); } catch(Exception ex) { }
        }
    }
        
    /**
        @brief 저장된 형태의 문자열을 구조체에 파싱하여 저장한다.
     
        @exception throw "invalid args: token proof string is null" exception when strProof is null.
    */
    public void fromString(String strProof) throws SafetokenException {
        if (strProof == null) {
            throw new SafetokenException("invalid args: token proof string is null");
        }        
        
        int lengthMessage = 0, lengthIdentifier = 0, lengthRandom = 0;
        int lengthSignature = 0, lengthRestXORSignature = 0;
        int pos = 0;
        
        try {
            // Fields are assigned as they are parsed, so a failure partway leaves the earlier
            // fields already replaced.
            byte[] proof = Convert.unhexify(strProof);
            
            lengthIdentifier = (proof[pos++] & 0xff);
            this.identifier = Arrays.copyOfRange(proof, pos, pos + lengthIdentifier);
            pos += lengthIdentifier;
            
            lengthMessage = (proof[pos++] & 0xff);
            this.message = Arrays.copyOfRange(proof, pos, pos + lengthMessage);
            pos += lengthMessage;
            
            lengthRandom = (proof[pos++] & 0xff);
            this.random = Arrays.copyOfRange(proof, pos, pos + lengthRandom);
            pos += lengthRandom;
      
            // Adds back the 64 that toString subtracted from the signature length.
            lengthSignature = ((proof[pos++] & 0xff)) + 64;
            this.signature = Arrays.copyOfRange(proof, pos, pos + lengthSignature);
            pos += lengthSignature;
                        
            lengthRestXORSignature = (proof[pos++] & 0xff);
            
            // A length byte of 0 leaves remainder unchanged; 1 means one raw byte with no XOR;
            // larger values get 64 added and the XOR with the signature undone.
            if (lengthRestXORSignature>0) {
                if (lengthRestXORSignature>1) {
                    lengthRestXORSignature += 64;
                }
                this.remainder = Arrays.copyOfRange(proof, pos, pos + lengthRestXORSignature);
                pos += lengthRestXORSignature;
                
                if (lengthRestXORSignature>1){                
                    for (int i=0; i<this.remainder.length; i++) {
                        if (i<this.signature.length){
                            this.remainder[i] = (byte)((this.remainder[i]^this.signature[i])&0xff);
                        } else {
                            this.remainder[i] = (byte)(this.remainder[i]&0xff);
                        }
                    }
                }
            }
                        
            // The last two bytes after the remainder hold the version.
            this.version = Convert.bytes2Short(proof, pos);
            pos += 2;
        } catch (Exception ex) {
            throw new SafetokenException(ex);
        }
    }
    
    /**
        @brief 주어진 자릿수에 해당하는 OTP 값을 생성한다.
        @param digits OTP 자릿수
        @returns 생성된 OTP 값
    */
    public String getOtpNumber(int digits) throws SafetokenException {
        try {
            byte[] sign = this.signature();
            int len = sign.length;

            // The whole signature serves as the HMAC key; a null signature fails here and is
            // rethrown as SafetokenException.
            HmacSha1 hmac = new HmacSha1(sign, 0, len);
            hmac.update(sign, len, sign.length-len);
            byte[] bytes = hmac.doFinal();
            
            // The low 4 bits of the last digest byte give an offset from 0 to 15, so the four
            // bytes read stay inside a 20-byte SHA-1 digest.
            int offset = bytes[bytes.length - 1] & 0xf;
            // Masking the top byte with 0x7f keeps the 31-bit value non-negative. For example,
            // 1234567890 with 6 digits gives 567890. For 10 or more digits the double-to-int cast
            // saturates at Integer.MAX_VALUE.
            String code = String.valueOf(
                            (((bytes[0+offset] & 0x7f) << 24) |
                            ((bytes[1+offset] & 0xff) << 16) |
                            ((bytes[2+offset] & 0xff) << 8) |
                            ((bytes[3+offset] & 0xff))) % (int)Math.pow(10, digits));
            return Format.toString(code, digits, '0', false);
        } catch(Exception ex) {
            throw new SafetokenException(ex);
        }
    }

    /**
        @brief inputOtp로 전달받은 OTP 값에 대해 OTP 유효성을 검증한다.   
        OTP는 6자리 이상이므로 더 짧은 값은 통과하지 못한다.
        
        @param inputOtp otp 문자열
        @returns otp 검증 결과 값
        @exception throw "invalid args: otp is null" exception when inputOtp is null.
    */
    public boolean verifyOtpNumber(String inputOtp) throws SafetokenException {
        if (inputOtp == null) {
             throw new SafetokenException("invalid args: otp is null");
        }        
        // An 8-character input is checked against an 8-digit code, while a 4-character input is
        // checked against a 6-digit code; the match is exact string equality.
        String generatingOtp = getOtpNumber(Math.max(6, inputOtp.length()));
        return generatingOtp.equals(inputOtp);
    }    
}
