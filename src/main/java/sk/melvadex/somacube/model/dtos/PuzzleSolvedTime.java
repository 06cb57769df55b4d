/*
 * Plain data holder pairing an account and puzzle server id with a solve time and a nonce.
 */
package sk.melvadex.somacube.model.dtos;

public class PuzzleSolvedTime {
    public String account;
    public long puzzleServerId;
    public long time;
    public String nonce;
}
