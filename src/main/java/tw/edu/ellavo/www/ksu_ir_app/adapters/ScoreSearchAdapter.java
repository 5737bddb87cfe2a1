/*
 * Backs a list view of course scores with the same recycle-then-fill pattern as the parking permit
 * adapter. Each row shows the Chinese and English subject names, a score button and a progress
 * bar. A score of -1 marks an unrecorded grade and shows a neutral placeholder. Any other score
 * sets the bar fill and picks a colour brand for both widgets by score band.
 */
package tw.edu.ellavo.www.ksu_ir_app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;

import java.util.ArrayList;
import java.util.List;

import tw.edu.ellavo.www.ksu_ir_app.R;
import tw.edu.ellavo.www.ksu_ir_app.posts.ScoreSearchPost;

public class ScoreSearchAdapter extends BaseAdapter {
    private List<ScoreSearchPost> postList = new ArrayList<>();
    private int cellLayout = R.layout.activity_score_search_listview_layout;
    private LayoutInflater layoutInflater;
    public ScoreSearchAdapter( Context context, List<ScoreSearchPost> postList ){
        this.layoutInflater = LayoutInflater.from(context);
        this.postList = postList;
    }

    @Override
    public int getCount() {
        return this.postList.size();
    }

    @Override
    public Object getItem(int position) { return postList.get(position); }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if( convertView == null){
            convertView = layoutInflater.inflate(cellLayout,parent,false);
        }
        ScoreSearchPost post = this.postList.get(position);
        TextView accountListViewLeftCN = (TextView) convertView.findViewById( R.id.accountListViewLeftCN );
        // Carriage-return-plus-newline pairs are stripped so each name stays on one line.
        accountListViewLeftCN.setText(post.getSubject_cn().replace("\r\n",""));
        TextView accountListViewLeftEN = (TextView) convertView.findViewById( R.id.accountListViewLeftEN );
        // getSubject_en already falls back to the Chinese name when the English one is null, empty
        // or the text "null". So this line is blank only when the Chinese name is empty too, and
        // otherwise the Chinese name repeats.
        accountListViewLeftEN.setText( ( post.getSubject_en().isEmpty() )? "" : post.getSubject_en().replace("\r\n","") );
        BootstrapButton accountListViewScore = (BootstrapButton) convertView.findViewById(R.id.accountListViewScore);
        BootstrapProgressBar accountListViewProgressBar = (BootstrapProgressBar) convertView.findViewById(R.id.accountListViewProgressBar);
        // The view may be recycled from another row, so both branches set the button text and bar
        // progress again.
        if( post.getScore() != -1) {
            int score = post.getScore();
            accountListViewProgressBar.setProgress( score );
            accountListViewScore.setText(score + " 分");
            // Bands are 81–100 success, 60–80 info, 40–59 warning and 0–39 danger. For example, a
            // score of 72 falls in 60–80, so the bar fills to 72 and both widgets take the info
            // brand.
            if (score >= 81 && score <= 100 ) {
                accountListViewProgressBar.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                accountListViewScore.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            } else if (score >= 60 && score <= 80) {
                accountListViewProgressBar.setBootstrapBrand(DefaultBootstrapBrand.INFO);
                accountListViewScore.setBootstrapBrand(DefaultBootstrapBrand.INFO);
            } else if (score >= 40 && score <= 59) {
                accountListViewProgressBar.setBootstrapBrand(DefaultBootstrapBrand.WARNING);
                accountListViewScore.setBootstrapBrand(DefaultBootstrapBrand.WARNING);
            } else if (score >= 0 && score <= 39) {
                accountListViewProgressBar.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
                accountListViewScore.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
            }
        }
        else{
            // Only the button brand is reset here. The bar keeps its current brand but shows no
            // fill.
            accountListViewProgressBar.setProgress( 0 );
            accountListViewScore.setText("尚未登記");
            accountListViewScore.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
        }
        return convertView;
    }
}
