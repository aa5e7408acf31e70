/*
 * Stores each user's credentials as one marker-tagged string, AES-encrypted and Base64-encoded, in
 * a file under the app's internal pwg folder. The fields are username, password, master key,
 * algorithm string, fill character and save-service file name. The key comes from the static seed,
 * shared by every instance, which the writers set from username and password and setSeed sets
 * directly. Each getter decrypts the whole file with the current seed, then cuts out one field
 * between its marker and the next. Decryption failure yields the INVALID_LOGIN text rather than an
 * exception.
 */
package sytezo.pwg.manager;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sytezo.pwg.R;
import sytezo.pwg.main.MainActivity;
import sytezo.pwg.main.MyApp;

public class CredentialFileManager
{
    /**
     * Key text shared by all instances and static methods; encrypt and decrypt use its bytes as
     * the AES key, so only a file written with the same seed text can be read back.
     */
    private static String seed = "";
    /**
     * Returned by encrypt and decrypt in place of a result on any failure, and used as the
     * IOException message by the writers.
     */
    public static final String INVALID_LOGIN = "invalid_login";

    public CredentialFileManager()
    {
    }


    /**
     * Cuts the text between "$pw$=" (5 characters, hence +5) and "$mk$", e.g.
     * "$usr$=bob$pw$=x1$mk$=..." gives "x1". Returns "" when the marker is absent, which also
     * happens when decryption failed and the content is INVALID_LOGIN. Returns null when reading
     * throws, such as for a missing file.
     */
    public String getPasswordFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);
            if (!userFileString.contains("$pw$="))
            {
                return "";
            }
            return userFileString.substring(userFileString.indexOf("$pw$=") + 5, userFileString.indexOf("$mk$"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same scheme with a 6-character marker ending at "$pw$"; the "" and null cases match
     * getPasswordFromFile.
     */
    public String getUserNameFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);
            if (!userFileString.contains("$usr$="))
            {
                return "";
            }
            return userFileString.substring(userFileString.indexOf("$usr$=") + 6, userFileString.indexOf("$pw$"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public String getMasterKeyFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);
            if (!userFileString.contains("$mk$="))
            {
                return "";
            }
            return userFileString.substring(userFileString.indexOf("$mk$=") + 5, userFileString.indexOf("$alg$"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same "" and null cases as the other getters.
     */
    public String getFillCharacterFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);

            if (!userFileString.contains("$fill$="))
            {
                return "";
            }
            // Content written without the save-service field ends after the fill value, so the
            // fill then runs to the end of the string.
            if (userFileString.contains("$saveservice$="))
            {
                return userFileString.substring(userFileString.indexOf("$fill$=") + 7, userFileString.indexOf("$saveservice$"));
            } else
            {
                return userFileString.substring(userFileString.indexOf("$fill$=") + 7);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public String getAlgorithmFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);

            if (!userFileString.contains("$alg$="))
            {
                return "";
            }
            // Likewise the algorithm text ends at "$fill$" when present, else at the end of the
            // string.
            if (userFileString.contains("$fill$="))
            {
                return userFileString.substring(userFileString.indexOf("$alg$=") + 6, userFileString.indexOf("$fill$"));
            } else
            {
                return userFileString.substring(userFileString.indexOf("$alg$=") + 6);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public String getSaveServiceNameTextFileFromFile(String selectedUser)
    {
        try
        {
            String userFileString = getUserFileContent(selectedUser);

            if (!userFileString.contains("$saveservice$="))
            {
                return "";
            }
            // Last field in the written order, so it runs to the end of the decrypted text.
            return userFileString.substring(userFileString.indexOf("$saveservice$=") + 14);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks the same path getUserFileContent reads, without decrypting, so it says nothing about
     * whether the current seed opens the file.
     */
    public boolean doesCredentialFileExist(String selectedUser)
    {
        File pwgDir = new File(MyApp.getContext().getFilesDir(), "pwg");
        File userFile = new File(pwgDir, "pwg_user_" + selectedUser);
        return userFile.exists();
    }

    public void createCredentialFile(String userName, String password, String masterKey, String algorithm, String fillCharacter, String saveServiceNameFile) throws IOException, NoSuchAlgorithmException
    {
        // The getters rely on this marker order, since each cuts from its marker to the next one.
        String toBeEncrypted = "$usr$=" + userName + "$pw$=" + password + "$mk$=" + masterKey + "$alg$=" + algorithm + "$fill$=" + fillCharacter + "$saveservice$=" + saveServiceNameFile;

        File pwgDir = new File(MyApp.getContext().getFilesDir(), "pwg");
        // Creates only the pwg folder itself, under the app's internal files directory; if it
        // can't, the call ends with INVALID_LOGIN.
        if (pwgDir.exists() || pwgDir.mkdir())
        {
            File userFile = new File(pwgDir, "pwg_user_" + userName);
            //written beside it first, so a failed write leaves an existing file as it was
            File newUserFile = new File(pwgDir, "new_pwg_user_" + userName);
            String previousSeed = seed;
            // Opening the stream creates or empties the temporary file before any encryption
            // happens.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newUserFile));
            try
            {
                // This user's key stays in the shared seed after success, so later reads of the
                // file decrypt with it.
                seed = createSeedFromUserNameAndPassword(userName, password);
                String encryptedCredentialFileString = encrypt(toBeEncrypted);

                // encrypt signals any cipher failure by this text, for instance when the seed's
                // bytes are not a length AES accepts. It is thrown as an IOException so the catch
                // below puts the old seed back.
                if (encryptedCredentialFileString.equals(INVALID_LOGIN))
                {
                    //remove the file again
                    newUserFile.delete();
                    throw new IOException(INVALID_LOGIN);
                }

                bos.write(encryptedCredentialFileString.getBytes());
                bos.flush();
            } catch (IOException e)
            {
                //the old file stays, and so does the seed that reads it
                seed = previousSeed;
                throw e;
            } finally
            {
                bos.close();
            }
            // Moves the new file onto the user file's name. If renameTo returns false, the
            // temporary file is left in place and the previous seed comes back.
            if (!newUserFile.renameTo(userFile))
            {
                seed = previousSeed;
                throw new IOException(INVALID_LOGIN);
            }
        } else
        {
            throw new IOException(INVALID_LOGIN);
        }
    }


    /**
     * Writes the same encrypted payload as createCredentialFile, but into the app-specific
     * external Documents/pwg folder. It writes straight into the target file with no temporary
     * copy. The shared seed is set to this user's key and stays set after return or an exception.
     */
    public void exportCredentialFile(String userName, String password, String masterKey, String algorithm, String fillCharacter, String saveServiceNameFile) throws IOException, NoSuchAlgorithmException
    {
        String toBeEncrypted = "$usr$=" + userName + "$pw$=" + password + "$mk$=" + masterKey + "$alg$=" + algorithm + "$fill$=" + fillCharacter + "$saveservice$=" + saveServiceNameFile;

        File pwgDir = new File(MyApp.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "pwg");
        if (pwgDir.exists() || pwgDir.mkdir())
        {
            File userFile = new File(pwgDir, "pwg_user_" + userName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(userFile));
            try
            {
                seed = createSeedFromUserNameAndPassword(userName, password);
                String encryptedCredentialFileString = encrypt(toBeEncrypted);

                if (encryptedCredentialFileString.equals(INVALID_LOGIN))
                {
                    //remove the file again
                    userFile.delete();
                    throw new IOException(INVALID_LOGIN);
                }

                bos.write(encryptedCredentialFileString.getBytes());
                bos.flush();
            } finally
            {
                bos.close();
            }
        } else
        {
            throw new IOException(INVALID_LOGIN);
        }
    }

    /**
     * Appends one randomly picked sentence containing savedText unless a line already contains it.
     * The text file is named from the current user's save-service setting plus ".txt", in the
     * external Documents directory. That setting gives ".txt" when it is "" and "null.txt" when
     * reading it failed.
     */
    public void saveNewServiceNameAndCreateFileIfNotExist(String savedText) throws IOException
    {
        BufferedWriter bw;
        File txtDir = MyApp.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File txtFile = new File(txtDir, getSaveServiceNameTextFileFromFile(MainActivity.getCurrentUser()) + ".txt");
        if (txtFile.exists())
        {
            // Opening the writer in either mode creates a missing file, which lets the reader
            // below open it; append mode keeps existing lines.
            bw = new BufferedWriter(new FileWriter(txtFile, true));
        } else
        {
            bw = new BufferedWriter(new FileWriter(txtFile, false));
        }

        BufferedReader br = new BufferedReader(new FileReader(txtFile));
        String line;
        boolean isContained = false;
        while ((line = br.readLine()) != null)
        {
            // A substring match, so savedText "abc" counts as present in a line reading "xabcx".
            if (line.contains(savedText))
            {
                isContained = true;
            }
        }
        br.close();

        //only add it if it isn't already in the text file
        if (!isContained)
        {
            //get randomly one of the included texts
            List<String> includedTexts = new ArrayList<>();
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_1, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_2, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_3, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_4, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_5, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_6, savedText));
            includedTexts.add(MyApp.getContext().getString(R.string.save_service_random_text_7, savedText));

            Random rand = new Random();
            int randomIndex = rand.nextInt(includedTexts.size());
            // Nothing has gone through bw yet, so this is the file's earlier size. The newline
            // only separates the new entry from existing text and is skipped for an empty file.
            if (txtFile.length() > 0)
            {
                bw.newLine();
            }
            bw.append(includedTexts.get(randomIndex));
        }

        // Also runs when nothing was appended, releasing the file either way.
        bw.flush();
        bw.close();
    }

    /**
     * "bob" + "pw1" = "bobpw1" (6 chars) is extended with the pad's characters at positions 6 to
     * 15, not its first ten. An 18-character join keeps its first 16, so characters beyond that
     * don't change the key. Exactly 16 characters pass unchanged.
     */
    public static String createSeedFromUserNameAndPassword(String selectedUser, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        StringBuilder userPw = new StringBuilder(selectedUser + password);

        //pad or cut to exactly 16 characters so it can be used as AES key
        if (userPw.length() < 16)
        {
            String padding = "poewidojwd27dhiu2hd871";
            for (int i = userPw.length(); i < 16; i++)
            {
                // Takes pad character i for position i, so only the pad's first 16 characters can
                // ever be used.
                userPw.append(padding, i, i + 1);
            }
        } else if (userPw.length() > 16)
        {
            userPw = new StringBuilder(userPw.substring(0, 16));
        }
        return userPw.toString();
    }

    /**
     * Same path as doesCredentialFileExist; null when the file is absent.
     */
    private static File getUserFile(String selectedUser)
    {
        File pwgDir = new File(MyApp.getContext().getFilesDir(), "pwg");
        File userFile = new File(pwgDir, "pwg_user_" + selectedUser);
        if (userFile.exists())
        {
            return userFile;
        }
        return null;
    }

    private static String encrypt(String toBeEncrypted)
    {
        try
        {
            byte[] raw = seed.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // "AES" alone leaves mode and padding to the provider default; decrypt requests the
            // same name so the two match. Base64.DEFAULT output may contain line breaks, which
            // decrypt's Base64.DEFAULT decoding accepts.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(toBeEncrypted.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e)
        {
            // Every failure collapses to this text, so callers can't tell a bad key from other
            // errors.
            return INVALID_LOGIN;
        }
    }

    private static String decrypt(String toBeDecrypted)
    {
        try
        {
            byte[] raw = seed.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(Base64.decode(toBeDecrypted, Base64.DEFAULT));
            return new String(original, "UTF-8");
        } catch (Exception e)
        {
            // A seed that doesn't fit or damaged file text ends here; the getters then find no
            // marker and return "".
            return INVALID_LOGIN;
        }
    }

    public static String getUserFileContent(String selectedUser) throws IOException
    {
        File file = new File(MyApp.getContext().getFilesDir() + "/pwg/pwg_user_" + selectedUser);
        FileInputStream fileInputStream = new FileInputStream(file);
        // Buffer sized to the whole file and filled by one read call. A missing file makes the
        // stream's constructor throw FileNotFoundException, an IOException the getters catch.
        byte[] bytes = new byte[(int) file.length()];
        try
        {
            fileInputStream.read(bytes);
        } finally
        {
            fileInputStream.close();
        }
        // Decrypts with whatever seed is current at the moment of the call.
        return decrypt(new String(bytes));
    }

    /**
     * Replaces the key all later encrypt and decrypt calls use, until the next setSeed,
     * createCredentialFile or exportCredentialFile.
     */
    public static void setSeed(String seed)
    {
        CredentialFileManager.seed = seed;
    }

    /**
     * Only the internal file is removed; delete's result isn't checked and the seed is left
     * unchanged.
     */
    public static void deleteUserFile(String selectedUser)
    {
        File userFile = getUserFile(selectedUser);
        if (userFile != null)
        {
            userFile.delete();
        }
    }
}
