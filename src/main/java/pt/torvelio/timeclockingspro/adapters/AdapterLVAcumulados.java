package pt.torvelio.timeclockingspro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;

/**
 * Backs a list of ItemLVAcumulados. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged.
 */
public class AdapterLVAcumulados extends BaseAdapter {

	private ArrayList<ItemLVAcumulados> LVitens;

	private LayoutInflater mInflater;

	public AdapterLVAcumulados(Context context, ArrayList<ItemLVAcumulados> itens) {
		//Itens que preencheram o listview
		LVitens = itens;
		//responsavel por pegar o Layout do item.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Retorna a quantidade de itens
	 *
	 * @return
	 */
	public int getCount() {
		return LVitens.size();
	}

	/**
	 * Retorna o item de acordo com a posicao dele na tela.
	 *
	 * @param position
	 * @return
	 */
	public ItemLVAcumulados getItem(int position) {
		return LVitens.get(position);
	}

	/**
	 * Retorna a posicao como id
	 *
	 * @param position
	 * @return
	 */
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	/**
	 * Monta a view do item
	 *
	 * @param position
	 *            position do item no adapter
	 * @param view
	 *            layout do item
	 * @param parent
	 * @return
	 */
	public View getView(int position, View view, ViewGroup parent) {
		ItemLVAcumulados item = LVitens.get(position);
		// A new row is inflated on every call and the recycled view is ignored. Inflating with a
		// null parent drops the root layout params.
		view = mInflater.inflate(R.layout.item_list_view_acumulados, null);

		TextView tvValor= view.findViewById(R.id.tvValor);
		TextView tvCodigoTipo = view.findViewById(R.id.tvCodigoTipo);

		tvValor.setText(item.getValor());
		tvCodigoTipo.setText(item.getCodigoTipo());

		return view;
	}
}
