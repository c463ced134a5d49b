/*
 * Represents a token string made of an RSA profile part, which the parent class parses, optionally
 * followed by "?duid=hexdata". The string constructor splits off that suffix and toString rebuilds
 * it. cdata checks the suffix against the hash carried in the identifier. uid and organization
 * split the identifier's first part at "/". toJSONString exports the key fields with r and p
 * encrypted under a password.
 */
package dravetra.safetoken;

import dravetra.crypto.RSA_Profile;
import dravetra.crypto.Seed;
import dravetra.crypto.Sha1;
import dravetra.util.Convert;

import java.math.BigInteger;

public class Safetoken extends RSA_Profile {
    
    /**
     * Separates uid from organization in the part of the identifier before ":". For example,
     * "u1/org1:..." gives uid "u1" and organization "org1".
     */
    protected static final String DIR_SEPARATOR ="/";
    
    /**
     * Both stay null unless they are given to the seven-argument constructor or found after "?" in
     * a parsed token. cdata, toString and toJSONString use the suffix only when both are non-null.
     */
    private String duid = null;
    private String data = null;

    public Safetoken(String identity, BigInteger n, BigInteger r, short version) {
        super(identity, n, r, version);
    }

    public Safetoken(String identity, BigInteger n, BigInteger r, BigInteger p, short version) {
        super(identity, n, r, p, version);
    }

    public Safetoken(String identity, BigInteger n, BigInteger r, BigInteger p, short version, String duid, String data) {
        super(identity, n, r, p, version);
        
        this.duid = duid;
        this.data = data;
    }

    /**
     * Only the text before the first "?" goes to the parent parser. A suffix is read only when "?"
     * is past position 0 and an "=" follows it. For "T?d1=4142", duid is "d1", and the hex after
     * "=" is unhexified and turned into a String with the platform charset. Without "=", both
     * fields stay null.
     */
    public Safetoken(String token) {
        super(token.split("\\?")[0]);
        
        int p = token.indexOf("?");
        if (p > 0)
        {
            int q = token.indexOf("=",p);
            
            if (q > 0)
            {
                duid = token.substring(p +1, q);
                
                data = token.substring(q +1);
                data = new String(Convert.unhexify(data));
            }
        }
    }
    
    /**
     * Returns true when there is no suffix to check. Otherwise the identifier must split into
     * exactly two parts at ":". The second part must equal the hex SHA-1 of the first part, duid
     * and data, fed in that order. The comparison is case-sensitive, and any exception during
     * hashing yields false.
     */
    public boolean cdata()
    {
        if (duid == null || data == null) {
            return true;
        }
        
        final String[] pair = identifier.split(":");
        if (pair.length != 2) {
            return false;
        }
        
        try {
            Sha1 sh = new Sha1();
            sh.update(pair[0].getBytes());
            sh.update(duid.getBytes());
            sh.update(data.getBytes());

            String targetHash = Convert.hexify(sh.digest());
            return pair[1].equals(targetHash);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Takes the text before the first ":" (the whole identifier if there is none). Returns its
     * segment before the first "/", or all of it when there is no "/".
     */
    public String uid() {
        final String[] pair = identifier.split(":");
        
        if (pair[0].contains(DIR_SEPARATOR)) {
            return pair[0].split(DIR_SEPARATOR)[0];
        }
        
        return pair[0];
    }

    /**
     * Uses the same split as uid but returns the second "/"-separated segment. Returns null when
     * the first part has no "/".
     */
    public String organization() {
        final String[] pair = identifier.split(":");
        
        if (pair[0].contains(DIR_SEPARATOR)) {
            return pair[0].split(DIR_SEPARATOR)[1];
        }
        
        return null;
    }

    public String duid() {
        return this.duid;
    }

    public String data() {
        return this.data;
    }

    @Override
    protected BigInteger p() {
        return super.p();
    }

    @Override
    protected BigInteger r() {
        return super.r();
    }

    /**
     * Inverse of the string constructor. When both duid and data are set, it appends "?duid=" plus
     * the hex of data's platform-charset bytes, so the string constructor reads them back.
     */
    @Override
    public String toString() throws NullPointerException {
        StringBuffer token = new StringBuffer(super.toString());

        if (duid != null && data != null) {
            token.append("?").append(duid).append("=").append(Convert.hexify(data.getBytes()));
        }
        
        return token.toString();
    }

    /**
     * An empty or null pwd is rejected with NullPointerException before any output is built. n is
     * written as plain hex. r and p each pass through encrypt_s of a Seed built from pwd before
     * hexifying. duid and the hex of data are added only if both are set.
     */
    public String toJSONString(byte[] pwd) throws NullPointerException {
        if (pwd == null || pwd.length == 0) {
            throw new NullPointerException("password is null or zero length");
        }
        
        StringBuffer json = new StringBuffer("{");
        json.append("\"_version\":").append(version);
        json.append(",\"_identifier\":").append("\"").append(identifier).append("\"");
        
        byte[] buffer = Convert.bigInteger2Bytes(n);
        
        json.append(",\"_n\":").append("\"").append(Convert.hexify(buffer)).append("\"");
        
        Seed seed = new Seed(pwd);
        buffer = r.toByteArray();
        buffer = seed.encrypt_s(buffer, 0, buffer.length);
        json.append(",\"_r\":").append("\"").append(Convert.hexify(buffer)).append("\"");
        
        // p gets its own Seed instance, built from the same pwd, instead of reusing the one that
        // encrypted r.
        seed = new Seed(pwd);
        buffer = p.toByteArray();
        buffer = seed.encrypt_s(buffer, 0, buffer.length);
        json.append(",\"_p\":").append("\"").append(Convert.hexify(buffer)).append("\"");
        
        if (duid != null && data != null) {
            json.append(",\"_duid\":").append("\"").append(duid).append("\"");
            json.append(",\"_data\":").append("\"").append(Convert.hexify(data.getBytes())).append("\"");
        }
        
        json.append("}");
        return json.toString();
    }

}
