package com.mivorio.dev625086.app648218;

final class Podcast24396$17 implements Runnable {
    final Podcast24396 activity;
    final AudioItem audioItem;

    Podcast24396$17(Podcast24396 podcast24396, AudioItem audioItem) {
        this.activity = podcast24396;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Podcast24396.access$4700(this.activity);
        Podcast24396.access$4900(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackYear = "";
        this.activity.trackDescription = this.audioItem.description;
        Podcast24396.access$4500(this.activity);
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
