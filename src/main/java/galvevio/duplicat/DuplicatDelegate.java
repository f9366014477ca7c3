/*
 * Receives progress percentages and the end of analysis, merges and vCard backup.
 */
package galvevio.duplicat;

public interface DuplicatDelegate {

    public void updateCurrentCount( int count );
    public void finishedAnalyzing();
    public void finishedMerge( String dupType );
    public void finishedBackupBuild( String filePath );

}
