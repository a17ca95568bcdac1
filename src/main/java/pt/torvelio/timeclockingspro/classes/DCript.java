/*
 * Scrambles a string. encrypt appends a two-digit checksum from getChecksum, then passes each
 * character through rotate, which walks forward around a fixed character ring. Each step count is
 * the code of the previous output character, so each output character depends on all earlier ones.
 */
package pt.torvelio.timeclockingspro.classes;

public class DCript
{
    private char[] m_szLetters = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R".toCharArray();

    public DCript()
    {

    }

    public String encrypt(String szEncrypt,int nVersion)
    {
        String szEncripted = "", szEncript="";
        int nCheckSum=0,nIndex;
        char cEncript[],cEncripted[];

        nCheckSum = getChecksum(szEncrypt);
        // The checksum is 0..99, so %02d always adds exactly two digits; e.g. "AB" becomes "AB07"
        // for checksum 7.
        szEncript = String.format("%s%02d",szEncrypt,nCheckSum);


        cEncript = szEncript.toCharArray();
        cEncripted = szEncripted.toCharArray();

        for(nIndex=0;nIndex<cEncript.length;nIndex++)
        {
            if(nIndex==0)
            {
                // rotate lands nAdd-1 places ahead, so on the 36-character ring the first
                // character moves 99 mod 36 = 27 places.
                szEncripted += rotate(cEncript[nIndex],true,nIndex+100,nVersion);
                cEncripted = szEncripted.toCharArray();
            }
            else
            {
                // cEncripted is rebuilt after each append so this index reads the newest output
                // character; e.g. 'A' (65) shifts the next one 64 mod 36 = 28 places.
                szEncripted += rotate(cEncript[nIndex],true,cEncripted[nIndex-1],nVersion);
                cEncripted = szEncripted.toCharArray();
            }

        }

        return szEncripted;
    }

    private int getChecksum(String szCdRegisto)
    {
        int     nCheckSum = 0;
        int     nKey[]={2,7,1,8,2,8,1,8,2,8,4,5,9,4,5,2,3,5};
        char    cRegisto[];
        int     nIndex;

        cRegisto = szCdRegisto.toCharArray();
        for(nIndex=0;nIndex < cRegisto.length;nIndex++)
            nCheckSum += (int)cRegisto[nIndex] * nKey[nIndex%18];

        nCheckSum = nCheckSum % 100;

        return nCheckSum;
    }

    /// Shifts a letter along the m_szLetters ring by nAdd positions
    /// (forward when crypting, backward otherwise).
    /// A letter that is not in the ring is returned unchanged.
    private char rotate(char chLetter, boolean bCrypt, int nAdd, int nVersion)
    {
        char pszLeters[] = m_szLetters;
        char chReturn= ' ';
        int nRotate,nCount,nPos;

        String szLetters = new String(pszLeters);
        nPos = szLetters.indexOf(chLetter);

        if (nPos != -1 )
        {
            if (bCrypt)
                {
                    nRotate=nPos;
                    nCount=0;
                    do
                    {
                        // Reads before stepping, so the loop ends nAdd-1 places ahead; an nAdd of
                        // 1 or less returns the letter itself.
                        chReturn = pszLeters[nRotate];
                        nCount++;
                        nRotate++;
                        if (nRotate >= szLetters.length())
                            nRotate = 0;
                    } while (nCount < nAdd);
                }
            else
                {
                    nRotate =nPos;
                    nCount=0;
                    do
                    {
                        // Same walk backward, wrapping from index 0 to the last slot.
                        chReturn = pszLeters[nRotate];
                        nCount++;
                        nRotate--;
                        if (nRotate < 0)
                            nRotate = szLetters.length() - 1;
                    } while (nCount < nAdd);
                }

            chLetter = chReturn;
        }

        return chLetter;
    }
}
